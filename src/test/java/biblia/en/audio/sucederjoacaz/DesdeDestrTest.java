/*
 * Follows the daily verse from the alarm to the notification to the chapter screen. The first
 * start with a served configuration schedules a daily alarm for the DesdeDestr receiver. Firing
 * the alarm picks the least-sent bless row that names a real verse, stores it for the home screen,
 * and posts notification 3010. Opening that notification shows the chapter, marks the verse,
 * removes the notification and records the chapter as the last one read. A second test calls the
 * receiver directly, before the database setup and with an empty bless table, and expects no
 * notification.
 */
package biblia.en.audio.sucederjoacaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.activities.VersesActivity;
import biblia.en.audio.util.AppHelper;
import server.ConfigServer;

/** The daily verse: the alarm the app sets, the receiver it wakes, the notification it posts. */
@RunWith(RobolectricTestRunner.class)
public class DesdeDestrTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the app's own managers, so scheduled alarms and posted notifications can be read
     * and fired in the test.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
    }

    @After
    public void tearDown() {
        // Runs after each test, whether it started the server or not.
        ConfigServer.stop();
    }

    private static Calendar at(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Turns the trigger time into a Calendar in the default zone, so hour and minute can be
        // read off.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.getTriggerAtMs());
        return time;
    }

    @Test
    public void theFirstStartSetsTheAlarmWhoseNotificationOpensTheVerse() throws Exception {
        ConfigServer.start(ConfigServer.DEFAULT_FOLDER);
        AppRun.launch();
        // the verse sent least often goes first: all but Psalm 23:1 went out once; a row naming
        // no verse of the Bible is passed over
        SQLiteDatabase bible = SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The verse column is compared as the string '1'.
        bible.execSQL("UPDATE bless SET sent = 1 WHERE NOT (book = 190 AND chapter = 23 AND verse = '1')");
        // sent -1 sorts this row before every other, but chapter 151 names no verse, so it must be
        // skipped.
        bible.execSQL("INSERT INTO bless (book, chapter, verse, sent) VALUES (190, 151, '1', -1)");
        bible.close();

        // home's first counted launch: every day at the default 8:00, for this receiver
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(8, at(alarm).get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at(alarm).get(Calendar.MINUTE));
        // A repeating alarm with INTERVAL_DAY fires once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(DesdeDestr.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        alarms.fireAlarm(alarm);
        // The receiver finishes off the main thread, so the test waits until the notification
        // exists.
        AppRun.idleUntil(() -> notifications.getNotification(3010) != null);
        ArrayList<String> verse = AppHelper.INSTANCE.getDailyVerse(app);
        // kept as home reads it: chapters of the book, text, book, name, verse, chapter, picture, background
        assertEquals(Arrays.asList("150", "The LORD is my shepherd; I shall not want.", "19", "Psalms", "1", "23"), verse.subList(0, 6));
        // The last two entries, picture and background, are counted but not compared.
        assertEquals(8, verse.size());
        Notification notification = notifications.getNotification(3010);
        assertEquals("Psalms 23:1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(verse.get(1), notification.extras.getString(Notification.EXTRA_TEXT));

        // opening it shows that chapter with the verse marked, and takes the notification away
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // Daily=1 tells the chapter screen to mark the verse.
        assertEquals(1, open.getIntExtra("Daily", 0));
        VersesActivity screen = (VersesActivity) AppRun.open(open);
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains(verse.get(1)));
        ListView list = screen.findViewById(android.R.id.list);
        // Row 0 is Psalm 23:1, and its background takes the mark colour.
        assertEquals(screen.getResources().getColor(R.color.xderredHerido),
                ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertNull(notifications.getNotification(3010));
        // The chapter is stored as a string, under the book name.
        assertEquals("23", AppHelper.INSTANCE.getLastChapter(app, "Psalms"));
    }

    @Test
    public void beforeTheBibleIsSetUpOrWithNoBlessingTheAlarmPostsNothing() {
        // Called before any database setup, the receiver neither posts nor stores anything.
        new DesdeDestr().onReceive(app, new Intent());
        assertNull(notifications.getNotification(3010));
        assertTrue(AppHelper.INSTANCE.getDailyVerse(app).isEmpty());

        BibleDatabase.getInstance(app).startSetup();
        shadowOf(Looper.getMainLooper()).idle();
        SQLiteDatabase bible = SQLiteDatabase.openDatabase(app.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // With bless emptied there is no verse to draw, so again nothing is posted.
        bible.execSQL("DELETE FROM bless");
        bible.close();
        new DesdeDestr().onReceive(app, new Intent());
        assertNull(notifications.getNotification(3010));
    }
}
