/*
 * Drives VersesActivity, the screen that lists one chapter's verses, under Robolectric through the
 * same intents the chapters grid sends. Each test opens a chapter with open, acts on views, menu
 * items, touches or the search box, and reads back list rows, started intents and stored
 * preferences. setUp calls AppRun.reset before setting up a fresh BibleDatabase, so a test starts
 * without the screens and settings of an earlier one. Settings written during a test, such as the
 * display switches, are read again by a chapter opened later in that same test.
 */
package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import adapter.VerseAdapter;
import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.SepamosMurio;
import biblia.en.audio.util.AppHelper;

@RunWith(RobolectricTestRunner.class)
public class VersesActivityTest {

    /**
     * The Robolectric application, shared by the database, the opened screens and the preference
     * reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BibleDatabase database;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        database = BibleDatabase.getInstance(context);
        database.startSetup();
        // Runs the tasks queued on the main looper, including any posted by startSetup, before a
        // test opens a chapter.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // as the chapters grid opens a chapter
    private VersesActivity open(int book, String name, int chapter, int chapterCount) throws Exception {
        // The tests reach a book's end by passing a chapter equal to ChapQuant, as with Genesis 50
        // of 50.
        return (VersesActivity) AppRun.open(new Intent(context, VersesActivity.class).putExtra("Book", book)
                .putExtra("Chap", chapter).putExtra("ChapQuant", chapterCount).putExtra("BookName", name));
    }

    /**
     * Returns the intent the click started. It is null when the click started nothing, as at
     * Genesis 1 and Revelation 22.
     */
    private Intent press(VersesActivity screen, int view) {
        screen.findViewById(view).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    private VerseAdapter.ViewHolder firstRow(VersesActivity screen) {
        // Takes the ViewHolder from the tag of the list's first child view. The list must be laid
        // out first, and the holder belongs to the topmost row on screen.
        return (VerseAdapter.ViewHolder) ((ListView) screen.findViewById(android.R.id.list)).getChildAt(0).getTag();
    }

    private void addNote() {
        database.openDatabase();
        // The stored note ends in '|', and the first row shows it without that character.
        database.saveNote(10, 1, 1, "Read again|");
        database.closeDatabase("test");
    }

    @Test
    public void chapterShowsVersesWithCommentaryAndNote() throws Exception {
        addNote();
        VersesActivity screen = open(1, "Genesis", 1, 50);

        // Genesis 1 has 31 verses, and getCount covers all of them, not only the rows on screen.
        assertEquals(31, ((ListView) screen.findViewById(android.R.id.list)).getCount());
        // The described view tree ends on a line built from the BookName extra and the chapter
        // number.
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).endsWith("Genesis 1\n"));
        VerseAdapter.ViewHolder row = firstRow(screen);
        assertEquals("In the beginning God created the heaven and the earth.", row.text.getText().toString());
        assertTrue(row.comment.getText().toString().contains("Genesis is a name taken from the Greek"));
        assertEquals("Read again", row.note.getText().toString());
    }

    @Test
    public void switchesFromToolbarAndMenuAreSaved() throws Exception {
        addNote();
        VersesActivity screen = open(1, "Genesis", 1, 50);
        // Commentary and verse numbers are switched from the toolbar and notes from the menu. The
        // looper is idled once after all three, so the list is rebuilt with the final state.
        screen.findViewById(R.id.comments).performClick();
        shadowOf(screen).clickMenuItem(R.id.note);
        screen.findViewById(R.id.numbers).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        VerseAdapter.ViewHolder row = firstRow(screen);
        assertEquals(View.GONE, row.comment.getVisibility());
        assertEquals(View.GONE, row.note.getVisibility());
        // Numbers become INVISIBLE rather than GONE, so their space in the row is kept while the
        // commentary and note collapse.
        assertEquals(View.INVISIBLE, row.number.getVisibility());
        assertEquals(screen.getString(R.string.rjerobEjerzan), AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.comen).getTitle());
        // the next chapter reads the saved switches
        assertEquals(View.GONE, firstRow(open(1, "Genesis", 2, 50)).note.getVisibility());
    }

    @Test
    public void notesSwitchWithoutNotesOnlyTellsSo() throws Exception {
        VersesActivity screen = open(1, "Genesis", 1, 50);
        screen.findViewById(R.id.notes).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains(screen.getString(R.string.qmientGuiarlo)));
        // The switch itself is not stored: the preferences read with "" gain no showNotes key.
        assertFalse(AppHelper.INSTANCE.getPreferences(context, "").contains("showNotes"));
    }

    @Test
    public void swipeAndArrowsTurnChaptersAcrossBooksAndStopAtTheEnds() throws Exception {
        VersesActivity screen = open(1, "Genesis", 1, 50);
        ListView list = screen.findViewById(android.R.id.list);
        // a fling to the left
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 400 - i * 100, 300, 0));
        }
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("Chap", 0));
        // The last chapter is stored per book name as a string.
        assertEquals("2", AppHelper.INSTANCE.getLastChapter(context, "Genesis"));

        // From Genesis 50 of 50, next crosses into book 2 at chapter 1 and carries Exodus' own
        // count of 40.
        Intent next = press(open(1, "Genesis", 50, 50), R.id.next);
        assertEquals("Exodus 1 of 40", next.getStringExtra("BookName") + " " + next.getIntExtra("Chap", 0) + " of " + next.getIntExtra("ChapQuant", 0));
        assertEquals(2, next.getIntExtra("Book", 0));
        assertEquals("1", AppHelper.INSTANCE.getLastChapter(context, "Exodus"));

        // The Exodus intent is opened unchanged, and prev crosses back to Genesis 50, which is
        // stored as its last chapter.
        Intent previous = press((VersesActivity) AppRun.open(next), R.id.prev);
        assertEquals("Genesis 50 of 50", previous.getStringExtra("BookName") + " " + previous.getIntExtra("Chap", 0) + " of " + previous.getIntExtra("ChapQuant", 0));
        assertEquals("50", AppHelper.INSTANCE.getLastChapter(context, "Genesis"));

        assertNull(press(open(1, "Genesis", 1, 50), R.id.prev));
        assertNull(press(open(66, "Revelation", 22, 22), R.id.next));
    }

    @Test
    public void searchMarksMatchesFromTwoLetters() throws Exception {
        VersesActivity screen = open(1, "Genesis", 1, 50);
        ListView list = screen.findViewById(android.R.id.list);
        // The search item is expanded before its action view is read and typed into.
        MenuItem search = AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.grugidoDivid);
        search.expandActionView();
        SearchView box = (SearchView) search.getActionView();

        box.setQuery("light", false);
        // Results arrive asynchronously, so each query waits until the count reaches its expected
        // value. Eight rows match "light".
        AppRun.idleUntil(() -> list.getCount() == 8);
        // Column 4 of the row cursor holds the verse text, with the match wrapped in a font tag.
        assertTrue(((Cursor) list.getItemAtPosition(0)).getString(4).contains("<font color='#1a1a1a'>light</font>"));
        // A single letter does not filter, so all 31 verses come back.
        box.setQuery("l", false);
        AppRun.idleUntil(() -> list.getCount() == 31);
        assertEquals(31, list.getCount());

        box.setQuery("light", false);
        AppRun.idleUntil(() -> list.getCount() == 8);
        box.setQuery("", false);
        AppRun.idleUntil(() -> list.getCount() == 31);
        // After the empty query, column 4 holds plain text again, without font tags.
        assertEquals("In the beginning God created the heaven and the earth.", ((Cursor) list.getItemAtPosition(0)).getString(4));

        // a switch gives the list a new adapter, which still searches
        screen.findViewById(R.id.numbers).performClick();
        // Waits until the reload started by the switch is finished, so the query below reaches the
        // new adapter.
        AppRun.idleUntil(() -> !LoaderManager.getInstance(screen).hasRunningLoaders());
        box.setQuery("light", false);
        AppRun.idleUntil(() -> list.getCount() == 8);
        assertEquals(8, list.getCount());
    }

    @Test
    public void chapterAndTextSizePickers() throws Exception {
        VersesActivity screen = open(1, "Genesis", 1, 50);
        screen.getSupportActionBar().getCustomView().findViewById(R.id.streintCampame).performClick();
        FrameLayout custom = ShadowDialog.getLatestDialog().findViewById(R.id.custom);
        GridView chapters = (GridView) custom.getChildAt(0);
        // One cell for each of Genesis' 50 chapters.
        assertEquals(50, chapters.getCount());
        // Position 4 is the fifth cell, so chapter 5 starts and "5" is stored.
        chapters.performItemClick(chapters.getChildAt(4), 4, 4);
        assertEquals(5, shadowOf(screen).getNextStartedActivity().getIntExtra("Chap", 0));
        assertEquals("5", AppHelper.INSTANCE.getLastChapter(context, "Genesis"));

        shadowOf(screen).clickMenuItem(R.id.text_size);
        ListView sizes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picking the third size, index 2, stores fontSize 4 and restarts the screen. The
        // restarted screen runs at a font scale of 1.4.
        sizes.performItemClick(sizes.getChildAt(2), 2, 2);
        assertEquals(4, AppHelper.INSTANCE.getPreferences(context, "").getInt("fontSize", 0));
        assertTrue(screen.isFinishing());
        screen = (VersesActivity) AppRun.open(shadowOf(screen).getNextStartedActivity());
        assertEquals(1.4f, screen.getResources().getConfiguration().fontScale, 0.001f);
    }

    @Test
    public void everyTenthBackAsksBeforeLeaving() throws Exception {
        // Starting from 8, this back press is not a tenth one, so the screen only finishes and no
        // dialog appears.
        SepamosMurio.exitPromptCount = 8;
        VersesActivity screen = open(1, "Genesis", 1, 50);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        // no goes back, more opens the store, yes closes the app; each starts the count again
        for (int button : new int[]{R.id.no, R.id.more, R.id.yes}) {
            // Starting from 9, the back press is the tenth, so the exit dialog shows and the
            // screen stays open until a button is pressed.
            SepamosMurio.exitPromptCount = 9;
            screen = open(1, "Genesis", 1, 50);
            screen.onBackPressed();
            Dialog exit = ShadowDialog.getLatestDialog();
            assertFalse(screen.isFinishing());
            exit.findViewById(button).performClick();
            assertTrue(screen.isFinishing());
            assertEquals(0, SepamosMurio.exitPromptCount);
            Intent store = shadowOf(screen).getNextStartedActivity();
            // Only the more button starts an intent, and its data is the thaciaRecias string; no
            // and yes start nothing.
            assertEquals(button == R.id.more ? screen.getString(R.string.thaciaRecias) : null, store == null ? null : store.getDataString());
        }
    }
}
