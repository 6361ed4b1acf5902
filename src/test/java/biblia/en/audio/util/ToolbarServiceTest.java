/*
 * Follows the notification-area toolbar that ToolbarService posts: how it is turned on from the
 * home prompt or a direct start, what each shortcut in its layout opens, and what turning it off
 * in settings or a system stop does to the notification. A local ConfigServer runs for each test
 * between setUp and tearDown. runStartedService turns the app's start request into a running
 * service, bar reads the posted notification by its id, and press clicks a shortcut in the
 * notification's inflated view and follows the started activities to the screen it targets,
 * updating the home field as it goes.
 */
package biblia.en.audio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.activities.FavoritesActivity;
import biblia.en.audio.activities.NotesActivity;
import biblia.en.audio.share.VerseShareActivity;
import server.ConfigServer;

/** The toolbar in the notification area: turned on, its shortcuts pressed, turned off. */
@RunWith(RobolectricTestRunner.class)
public class ToolbarServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The home activity on show; press replaces it with the home that its shortcut launches.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        ConfigServer.start(ConfigServer.DEFAULT_FOLDER);
    }

    @After
    public void tearDown() {
        ConfigServer.stop();
    }

    /** The service as the phone runs it once the app asked for it. */
    private ServiceController<ToolbarService> runStartedService() {
        // Takes the app's next start request, so it must come after the call that asked for the
        // service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ToolbarService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1.
        return Robolectric.buildService(ToolbarService.class, started).create().startCommand(0, 1);
    }

    private Notification bar() {
        // Null once the notification under NOTIFICATION_ID has been cancelled.
        return shadowOf(notifications).getNotification(ToolbarService.NOTIFICATION_ID);
    }

    /**
     * A press on a shortcut of the bar while home shows, then the splash it opens, up to the screen
     * the new home opens; a shortcut that clears the task has the home destroyed once the splash shows.
     */
    private Intent press(int shortcut) throws Exception {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the shortcut
        // can be clicked like an ordinary view; its intent then shows as the next started
        // activity.
        bar().contentView.apply(app, new FrameLayout(app)).findViewById(shortcut).performClick();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        // Captured before home is replaced, for the destroy callback below.
        Activity shown = home;
        home = AppRun.launch(tapped, () -> {
            // A shortcut that clears the task has the old home destroyed once the new one starts.
            if ((tapped.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(shown);
            }
        });
        Intent screen = shadowOf(home).getNextStartedActivity();
        // opened once: the stored action is spent, a later return to home opens nothing
        assertEquals("", AppHelper.INSTANCE.getPreferences(app, "").getString("ExtraData", null));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        assertNull(shadowOf(home).getNextStartedActivity());
        return screen;
    }

    @Test
    public void theHomePromptTurnsTheBarOnAndTheSettingsTurnItOff() throws Exception {
        AppRun.launch();
        AppRun.reset();
        home = AppRun.launch();

        // the second counted start offers the bar
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppHelper.INSTANCE.isToolbarEnabled(app));
        ServiceController<ToolbarService> service = runStartedService();
        // An ongoing notification cannot be swiped away by the user.
        assertTrue((bar().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The five shortcut labels, in the order the layout holds them.
        assertEquals("Daily verse\nRandom verse\nNotes\nFavorites\nSettings\n",
                AppRun.describe(bar().contentView.apply(app, new FrameLayout(app))));

        Intent settings = press(R.id.shortcut_settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        AppCompatActivity screen = (AppCompatActivity) AppRun.open(settings);
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        TwoStatePreference toolbar = fragment.findPreference("pref_toolbar");
        // The switch reflects the yes given at the home prompt.
        assertTrue(toolbar.isChecked());
        toolbar.performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ToolbarService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // With the switch turned off, destroying the service removes the notification.
        assertNull(bar());
    }

    @Test
    public void eachShortcutOpensItsScreenOverTheHomeScreen() throws Exception {
        home = AppRun.launch();
        // the day's verse, from the alarm the first start set
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(
                shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Element 1 of the day's verse is the text the daily shortcut must pass on.
        String daily = AppHelper.INSTANCE.getDailyVerse(app).get(1);
        AppHelper.INSTANCE.startToolbar(app);
        runStartedService();

        Intent screen = press(R.id.shortcut_daily);
        assertEquals(VerseShareActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("daily", screen.getStringExtra("from"));
        assertEquals(daily, screen.getStringExtra("v_text"));
        screen = press(R.id.shortcut_random);
        assertEquals(VerseShareActivity.class.getName(), screen.getComponent().getClassName());
        // The random shortcut carries no extras at all.
        assertNull(screen.getExtras());
        assertEquals(NotesActivity.class.getName(), press(R.id.shortcut_notes).getComponent().getClassName());
        assertEquals(FavoritesActivity.class.getName(), press(R.id.shortcut_favorites).getComponent().getClassName());
    }

    @Test
    public void theBarStaysWhenTheSystemStopsTheServiceWithTheSwitchOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_toolbar", true).apply();
        Robolectric.buildService(ToolbarService.class).create().startCommand(0, 1).destroy();
        // With pref_toolbar stored true, a destroy that did not come from the switch leaves the
        // notification posted.
        assertNotNull(bar());
    }
}
