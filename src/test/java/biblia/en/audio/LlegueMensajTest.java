/*
 * Drives the home screen, opened with the extra "Ref" "Splash" after the database setup. The tests
 * cover its book tabs, book taps, the restored tab and book, the exit dialog, the options menu,
 * night mode, stored actions and launch counting. Each test starts from AppRun.reset() and a
 * freshly set-up database. start() waits until the grid's loader has filled it. restart() destroys
 * the screen and clears the recorded dialogs, so the latest dialog is always the new screen's. The
 * tests check both what the screen shows and what it stores in the app preferences held in prefs.
 */
package biblia.en.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Calendar;

import app.bible.BibleDatabase;
import biblia.en.audio.activities.ChaptersActivity;
import biblia.en.audio.activities.FavoritesActivity;
import biblia.en.audio.activities.NotesActivity;
import biblia.en.audio.activities.SubscribeActivity;
import biblia.en.audio.demandaqmcxe.TraerTiempos;
import biblia.en.audio.util.AppHelper;
import biblia.en.audio.util.SettingsActivity;

/**
 * The home screen as the splash opens it ("Ref" "Splash"), over the KJV database.
 */
@RunWith(RobolectricTestRunner.class)
public class LlegueMensajTest {

    /**
     * The application context reads the same preferences the screen writes, under the empty name.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppHelper.INSTANCE.getPreferences(context, "");
    /**
     * Set by start() and by the direct build in the launch-counting test; tearDown destroys
     * whichever screen is still alive.
     */
    private ActivityController<LlegueMensaj> home;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        // Prepares the database and runs its queued main-thread work before any screen opens.
        BibleDatabase.getInstance(context).startSetup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Some tests have already destroyed the screen, and it is not destroyed a second time.
        if (!home.get().isDestroyed()) {
            home.pause().stop().destroy();
        }
    }

    private LlegueMensaj start() throws Exception {
        // The "Ref" extra marks a launch from the splash; the last test shows that without it the
        // launch is not counted.
        Intent intent = new Intent(context, LlegueMensaj.class).putExtra("Ref", "Splash");
        home = Robolectric.buildActivity(LlegueMensaj.class, intent).setup();
        // the loader queries on a background thread: the books come before the clock moves on
        GridView grid = home.get().findViewById(R.id.kverasResplan);
        AppRun.idleUntil(() -> grid.getCount() > 0);
        // Then a further second of main-looper time lets work posted after the load run.
        idle();
        return home.get();
    }

    private LlegueMensaj restart() throws Exception {
        home.pause().stop().destroy();
        // Without this reset, getLatestDialog() could return the previous screen's dialog instead
        // of null.
        ShadowDialog.reset();
        return start();
    }

    private static void assertBooks(int count, GridView grid) throws Exception {
        // Waits for the exact count, because a tab switch reloads the grid asynchronously and the
        // old count is still there for a while.
        AppRun.idleUntil(() -> grid.getCount() == count);
        idle();
        assertEquals(count, grid.getCount());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * A synthetic drag from x 160 to toX, with y moving only 4 pixels over 40 ms. With toX 10,
     * diffX is -150, a leftward fling to the next tab; with toX 310 it is +150, a rightward fling
     * to the previous one.
     */
    private static void swipe(GridView grid, int toX) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 200, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (160 + toX) / 2, 202, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 204, 0));
        idle();
    }

    private static Menu menu(LlegueMensaj activity) {
        // Invalidating and idling makes the screen build its menu again, so visibility and titles
        // follow the current prefs.
        activity.invalidateOptionsMenu();
        idle();
        return AppRun.optionsMenu(activity.getWindow().getDecorView());
    }

    private static String message() {
        // The message text of the most recently shown alert dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tabsByTapAndSwipeListTheirBooks() throws Exception {
        LlegueMensaj activity = start();
        GridView grid = activity.findViewById(R.id.kverasResplan);
        // With no saved lastTab the first tab is shown, listing all 66 books.
        assertBooks(66, grid);
        assertTrue(AppRun.describe(grid).startsWith("Genesis\nExodus\n"));

        // a swipe to the left before any tap: the next tab, books 1 to 39
        swipe(grid, 10);
        assertBooks(39, grid);
        // lastTab stores the id name of the tab now shown.
        assertEquals("kabiasCaera", prefs.getString("lastTab", null));

        TextView third = activity.findViewById(R.id.mcomerciFuistei);
        third.performClick();
        assertBooks(27, grid);
        assertTrue(AppRun.describe(grid).startsWith("Matthew\n"));
        // The chosen tab is drawn in the highlight color rllenadProdig.
        assertEquals(activity.getColor(R.color.rllenadProdig), third.getCurrentTextColor());
        assertEquals("mcomerciFuistei", prefs.getString("lastTab", null));

        // round the three: next of the third is the first, previous of the first the third
        swipe(grid, 10);
        assertBooks(66, grid);
        swipe(grid, 310);
        assertBooks(27, grid);
    }

    @Test
    public void aBookTapOpensItsChapters() throws Exception {
        LlegueMensaj activity = start();
        activity.findViewById(R.id.mcomerciFuistei).performClick();
        GridView grid = activity.findViewById(R.id.kverasResplan);
        assertBooks(27, grid);

        // Position 1 of the third tab, whose books follow the 39 of the second, is Mark, book 41.
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));

        Intent chapters = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChaptersActivity.class.getName(), chapters.getComponent().getClassName());
        // The Intent carries the book number and name, and lastBook is saved for the next start.
        assertEquals(41, chapters.getIntExtra("Book", 0));
        assertEquals("Mark", chapters.getStringExtra("BookName"));
        assertEquals(41, prefs.getInt("lastBook", 0));
    }

    @Test
    public void theSavedTabAndBookComeBackWithinTheTabBoundaries() throws Exception {
        // Mark (41) is the second book after itemCount 39: in the third tab, the grid selects it
        prefs.edit().putString("lastTab", "mcomerciFuistei").putInt("lastBook", 41).apply();
        GridView grid = start().findViewById(R.id.kverasResplan);
        assertBooks(27, grid);
        assertEquals("Mark", ((TextView) grid.getSelectedView()).getText().toString());

        // past itemCount the second tab stays at its top
        prefs.edit().putString("lastTab", "kabiasCaera").apply();
        // lastBook is still 41 from the first edit.
        grid = restart().findViewById(R.id.kverasResplan);
        assertBooks(39, grid);
        assertEquals(0, grid.getFirstVisiblePosition());

        // an unknown tab falls back to the first, which holds every book
        prefs.edit().putString("lastTab", "gone").apply();
        grid = restart().findViewById(R.id.kverasResplan);
        assertBooks(66, grid);
        // In the full list, book 41 sits at position 40.
        assertEquals(40, grid.getSelectedItemPosition());
    }

    @Test
    public void exitDialogButtons() throws Exception {
        LlegueMensaj activity = start();

        // Back shows the exit dialog instead of finishing the screen.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.no).performClick();
        assertFalse(dialog.isShowing());
        activity.onBackPressed();
        dialog = ShadowDialog.getLatestDialog();
        // The cruz_de_salir button also only closes the dialog and leaves the screen open.
        dialog.findViewById(R.id.cruz_de_salir).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The more button opens the link in string thaciaRecias and finishes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.more).performClick();
        assertEquals(activity.getString(R.string.thaciaRecias), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // the only screen: yes closes without asking for the exit ad
        activity = restart();
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(activity.isFinishing());
        // Leaving through yes stores running as false.
        assertFalse(prefs.getBoolean("running", true));
        assertTrue(ShadowLog.getLogsForTag("InterstitialHelper").isEmpty());

        // with another screen alive (a book's chapters) yes goes through handleExit: the exit ad is asked
        activity = restart();
        ActivityController<ChaptersActivity> chapters = Robolectric.buildActivity(ChaptersActivity.class,
                new Intent().putExtra("Book", 1).putExtra("BookName", "Genesis")).setup();
        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        // The exit ad request is logged only after the main looper has run.
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(ShadowLog.getLogsForTag("InterstitialHelper").isEmpty());
        // Destroyed here because tearDown handles only the home screen.
        chapters.destroy();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        LlegueMensaj activity = start();
        Menu menu = menu(activity);
        // Both items are hidden while prefs hold no "store" or "video" value.
        assertFalse(menu.findItem(R.id.menu_store).isVisible() || menu.findItem(R.id.menu_video).isVisible());
        // the served configuration turns store and video on
        prefs.edit().putInt("store", 1).putInt("video", 1).apply();
        menu = menu(activity);
        assertTrue(menu.findItem(R.id.menu_store).isVisible() && menu.findItem(R.id.menu_video).isVisible());

        // Each pair is a menu item and its expected target: the class name for an explicit Intent,
        // the data string for a view Intent, or the action for a chooser.
        Object[][] opens = {
                {R.id.menu_fav, FavoritesActivity.class.getName()}, {R.id.menu_high, TraerTiempos.class.getName()},
                {R.id.menu_notes, NotesActivity.class.getName()}, {R.id.menu_settings, SettingsActivity.class.getName()},
                {R.id.menu_ads, SubscribeActivity.class.getName()}, {R.id.menu_share, Intent.ACTION_CHOOSER},
                {R.id.menu_feedback, Intent.ACTION_CHOOSER}, {R.id.menu_rateus, "market://details?id=biblia.en.audio"},
                {R.id.menu_more, activity.getString(R.string.thaciaRecias)},
                {R.id.menu_store, "http://127.0.0.1:8077/str/biblia.en.audio.html"},
                {R.id.menu_video, "http://127.0.0.1:8077/vid/biblia.en.audio.html"}};
        for (Object[] open : opens) {
            menu.performIdentifierAction((Integer) open[0], 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            // Picks the target by the kind of Intent: component first, then data, then action.
            String target = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : intent.getData() != null ? intent.getDataString() : intent.getAction();
            assertEquals(open[1], target);
        }

        menu.performIdentifierAction(R.id.menu_feedback, 0);
        // The chooser wraps the mail Intent in EXTRA_INTENT; its first recipient comes from the
        // string sabsaloLloran.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.sabsaloLloran), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void nightModeTwice() throws Exception {
        LlegueMensaj activity = start();
        assertEquals("Night mode", menu(activity).findItem(R.id.menu_night).getTitle().toString());

        // The toggle recreates the screen, so the old instance is destroyed and home.get() returns
        // the new one.
        menu(activity).performIdentifierAction(R.id.menu_night, 0);
        idle();
        assertTrue(activity.isDestroyed());
        activity = home.get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // As asserted here, modType is 2 after switching to night and 1 after switching to day.
        assertEquals(2, prefs.getInt("modType", 0));
        assertEquals("Day mode", menu(activity).findItem(R.id.menu_night).getTitle().toString());

        menu(activity).performIdentifierAction(R.id.menu_night, 0);
        idle();
        activity = home.get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(1, prefs.getInt("modType", 0));
        assertEquals("Night mode", menu(activity).findItem(R.id.menu_night).getTitle().toString());
    }

    @Test
    public void anUnknownStoredActionOpensNothingAndStays() throws Exception {
        // the toolbar's shortcuts store the known ones (ToolbarServiceTest)
        prefs.edit().putString("ExtraData", "Other").apply();
        assertNull(shadowOf(start()).getNextStartedActivity());
        // The unknown value stays stored; it is not cleared.
        assertEquals("Other", prefs.getString("ExtraData", null));
    }

    @Test
    public void countedLaunchesSetTheAlarmOnceAndPrompt() throws Exception {
        // the user turned the toolbar off; the served configuration asks for its prompt
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_toolbar", false).apply();
        prefs.edit().putInt("tool_prompt", 1).apply();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        start();
        // The first counted run sets numRun to 1 and isAlarm to 1, and it shows no dialog.
        assertEquals(1, prefs.getInt("numRun", 0));
        assertEquals(1, prefs.getInt("isAlarm", 0));
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // Calendar.getInstance uses the default time zone, so 8 is the local hour of the alarm.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertNull(ShadowDialog.getLatestDialog());

        // run 2: the tool dialog, the alarm is not set again
        restart();
        assertEquals(context.getString(R.string.tool_prompt), message());
        // getNextScheduledAlarm took run 1's alarm off the shadow's list, so an empty list means
        // run 2 scheduled none.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // run 3: the play dialog
        restart();
        assertEquals(3, prefs.getInt("numRun", 0));
        // Run 3 is counted too and shows the play prompt.
        assertEquals(context.getString(R.string.play_prompt), message());

        // opened from elsewhere the launch is not counted; a title tap shows the play dialog
        home.pause().stop().destroy();
        ShadowDialog.reset();
        home = Robolectric.buildActivity(LlegueMensaj.class).setup();
        assertEquals(3, prefs.getInt("numRun", 0));
        assertNull(ShadowDialog.getLatestDialog());
        // A tap on the custom title view opens the play dialog.
        home.get().getSupportActionBar().getCustomView().performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
