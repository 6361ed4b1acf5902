/*
 * Drives ChaptersActivity, the chapter grid a book opens, under Robolectric over a database whose
 * setup has already run. Each test builds the intent the home grid sends, opens the screen, then
 * checks what the grid shows and what it starts. The tests cover the saved last chapter being
 * checked, a tap storing and opening a chapter, the options menu, a restart, and the prompts and
 * shortcut that stored run counts trigger.
 */
package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class ChaptersActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        BibleDatabase.getInstance(context).startSetup();
        // Idling the main looper runs anything startSetup left queued there before a screen reads
        // the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // as the home grid opens a book
    private Intent book(int id, String name) {
        return new Intent(context, ChaptersActivity.class).putExtra("Book", id).putExtra("BookName", name);
    }

    @Test
    public void gridMarksTheLastChapterReadAndATapOpensAChapter() throws Exception {
        // Chapter 60 stored as the last Psalms chapter must show as checked position 59, since
        // grid positions count from zero.
        AppHelper.INSTANCE.getPreferences(context, "").edit().putString("lastPsalms", "60").apply();
        ChaptersActivity screen = (ChaptersActivity) AppRun.open(book(19, "Psalms"));
        GridView grid = screen.findViewById(R.id.ifirmesVitupe);

        assertEquals(150, grid.getCount());
        // the last chapter read is on screen and checked
        assertEquals(59, grid.getCheckedItemPosition());
        assertTrue(grid.getFirstVisiblePosition() <= 59 && 59 <= grid.getLastVisiblePosition());

        // a tap on another chapter
        int position = grid.getFirstVisiblePosition() + 4;
        grid.performItemClick(grid.getChildAt(4), position, grid.getItemIdAtPosition(position));
        Intent verses = shadowOf(screen).getNextStartedActivity();
        String chapter = String.valueOf(position + 1);
        // The tap both stores position + 1 as the book's last chapter and sends it as Chap, with
        // 150 as ChapQuant.
        assertEquals(chapter, AppHelper.INSTANCE.getLastChapter(context, "Psalms"));
        assertEquals(VersesActivity.class.getName(), verses.getComponent().getClassName());
        assertEquals("19 Psalms " + chapter + " of 150", verses.getIntExtra("Book", 0) + " " + verses.getStringExtra("BookName")
                + " " + verses.getIntExtra("Chap", 0) + " of " + verses.getIntExtra("ChapQuant", 0));
        assertFalse(screen.isFinishing());

        // opened for the daily verse, the grid closes as the chapter opens
        screen = (ChaptersActivity) AppRun.open(book(19, "Psalms").putExtra("Daily", 1));
        grid = screen.findViewById(R.id.ifirmesVitupe);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void titleMenuAndRestart() throws Exception {
        // setup() takes the activity through create, start and resume; the controller is kept so
        // the test can later drive pause, stop and restart.
        ActivityController<ChaptersActivity> controller = Robolectric.buildActivity(ChaptersActivity.class, book(1, "Genesis")).setup();
        ChaptersActivity screen = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        // store and video stay hidden until the configuration turns them on
        assertFalse(AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.menu_store).isVisible());
        shadowOf(screen).clickMenuItem(R.id.menu_notes);
        assertEquals(NotesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // back from another screen, the grid is made again from its intent
        controller.pause().stop().restart();
        assertTrue(screen.isFinishing());
        assertEquals("Genesis", shadowOf(screen).getNextStartedActivity().getStringExtra("BookName"));
    }

    @Test
    public void countedRunsAskAfterCallsOrAddTheShortcut() throws Exception {
        // what the served configuration stores on the splash
        AppHelper.INSTANCE.getPreferences(context, "").edit().putInt("call_prompt", 1).putInt("shortcut", 2)
                .putInt("numRun", 4).apply();
        // With call_prompt 1 and shortcut 2 set, run 4 shows a dialog and pins no shortcut. Run 5
        // shows none, pins one shortcut and stores 2 under ShorcutInstalled.
        AppRun.open(book(1, "Genesis"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, context.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());

        // Clearing the recorded dialog makes the null check below see only what the second open
        // shows.
        ShadowDialog.reset();
        AppHelper.INSTANCE.getPreferences(context, "").edit().putInt("numRun", 5).apply();
        AppRun.open(book(1, "Genesis"));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, context.getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
        assertEquals(2, AppHelper.INSTANCE.getPreferences(context, "").getInt("ShorcutInstalled", 0));
    }
}
