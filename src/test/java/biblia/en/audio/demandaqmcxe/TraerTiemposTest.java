/*
 * Tests the highlighted-verses screen TraerTiempos, reached from the home screen's menu with three
 * marked verses, two of them noted. Its list is filled by a loader on its own thread, so every
 * change is awaited with AppRun.idleUntil on the row count. Row 0 is a header, so a list of n
 * verses has n + 1 rows. Each row's menu icon opens a context menu, and the helpers titles and
 * pick read it or click it. Marks and notes are written straight to BibleDatabase before the
 * screen opens, or announced through the highlights URI afterwards.
 */
package biblia.en.audio.demandaqmcxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.laodicreduzca.EllosCanso;

/** Genesis 1:2 (noted), 1:4 and John 3:17 (noted) highlighted; row 0 is the header. */
@RunWith(RobolectricTestRunner.class)
public class TraerTiemposTest {

    private BibleDatabase database;
    private ActivityController<TraerTiempos> controller;
    private TraerTiempos screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        Activity home = AppRun.home();
        database = BibleDatabase.getInstance(home);
        database.openDatabase();
        // The three setMark calls are the three highlighted verses of the class comment, each with
        // its own mark value; the two saveNote calls give Genesis 1:2 and John 3:17 their notes.
        database.setMark("2", 3);
        database.setMark("4", 5);
        database.setMark("26138", 1);
        database.saveNote(10, 1, 2, "Formless");
        database.saveNote(430, 3, 17, "Sent to save");
        // The screen is built from the intent the home menu actually starts, so it receives the
        // same extras as in the app.
        shadowOf(home).clickMenuItem(R.id.menu_high);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TraerTiempos.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(TraerTiempos.class, next).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.gseguidSalvaci);
        // the loader answers from its own thread
        AppRun.idleUntil(() -> list.getCount() == 4);
    }

    @After
    public void tearDown() {
        // its loader stops
        controller.pause().stop().destroy();
    }

    @Test
    public void listsTheMarkedVersesAndATapOpensTheChapterAtThatVerse() {
        // describe flattens a view's texts one per line, so the header is followed by book,
        // chapter, verse number and text.
        assertTrue(AppRun.describe(list).startsWith("Highlighted verses\nGenesis\n1:\n2\nAnd the earth was without form"));
        // Row 1, Genesis 1:2, ends with its note.
        assertTrue(AppRun.describe(list.getChildAt(1)).endsWith("\nFormless\n"));
        assertTrue(AppRun.describe(list.getChildAt(3)).startsWith("John\n3:\n17\nFor God sent not his Son"));
        // Mark values 3 and 5 must give rows 1 and 2 different background colours.
        assertNotEquals(((ColorDrawable) list.getChildAt(1).getBackground()).getColor(),
                ((ColorDrawable) list.getChildAt(2).getBackground()).getColor());

        // Row 2 is Genesis 1:4, so the chapter opens at Ver=4 in book 1, chapter 1 of 50.
        list.getChildAt(2).performClick();
        assertEquals("Bundle[{ChapQuant=50, Ver=4, Book=1, Chap=1, Daily=0, BookName=Genesis}]",
                shadowOf(screen).getNextStartedActivity().getExtras().toString());
        // This screen hides its own menu entry, so it cannot be opened from itself.
        assertFalse(AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.menu_high).isVisible());
    }

    @Test
    public void theContextMenuActsOnTheVerseOfItsRowBelowTheHeader() {
        // Row 2 has no note and no favourite, so its menu offers adding both.
        assertEquals("[Add to favorites, Remove highlight, Add note, Copy verse, Share, Share as image, Share on Facebook]", titles(2));
        pick(2, R.id.share_as_img);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The image share carries the row's own book, chapter and verse (1 1:4), not those of a
        // neighbouring row.
        assertEquals("1 1:4", share.getIntExtra("b_id", 0) + " " + share.getIntExtra("c_number", 0) + ":" + share.getIntExtra("v_number", 0));

        // The noted row shows Edit note instead of Add note and adds Copy note at the end.
        assertTrue(titles(3).contains("Edit note, Copy verse, Share, Share as image, Share on Facebook, Copy note"));
        // Item 7777 on the noted John row must put exactly its note on the clipboard.
        pick(3, 7777);
        ClipboardManager clipboard = screen.getSystemService(ClipboardManager.class);
        assertEquals("Sent to save", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(1, R.id.fav);
        // The favourite is stored under the same verse id that setMark used, and the menu then
        // offers to remove it.
        assertTrue(database.isBis("2"));
        assertTrue(titles(1).startsWith("[Remove from favorites"));
    }

    @Test
    public void unmarkDropsTheRowUntilTheEmptyMessageShows() throws Exception {
        // Each pass unmarks the first verse row. With four rows at the start, the count falls to
        // 3, 2 and then 1, when only the header is left.
        for (int rows = 3; rows > 0; rows--) {
            pick(1, R.id.mark);
            final int left = rows;
            AppRun.idleUntil(() -> list.getCount() == left);
            assertEquals(left, list.getCount());
        }
        // With no verse left, the empty message appears instead of rows.
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains("You have no highlighted verses yet."));
    }

    @Test
    public void aRowScrolledIntoTheViewOfANotedRowOffersNoNote() throws Exception {
        for (int verse = 5; verse <= 13; verse++) {
            // Genesis 1:5 to 1:13 are marked, and 1:5 to 1:8 also get a note, so noted and plain
            // rows sit next to each other.
            database.setMark(String.valueOf(verse), 2);
            if (verse < 9) {
                database.saveNote(10, 1, verse, "Day");
            }
        }
        // The notification makes the loader reload, since the writes bypass the screen.
        screen.getContentResolver().notifyChange(EllosCanso.getInstance().highlightsUri, null);
        // 13 rows: the header, Genesis 1:2, 1:4 and 1:5 to 1:13, and John 3:17.
        AppRun.idleUntil(() -> list.getCount() == 13);

        // a finger scrolls to the end: rows that leave the top lend their views to the rows below
        for (int i = 0; i < 20; i++) {
            // Scrolling in small steps, each followed by idling the main looper, makes the list
            // reuse views of rows that scroll out for rows that scroll in.
            list.scrollListBy(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After scrolling, this child shows Genesis 1:13, which has no note. It may sit in a view
        // that last showed a noted row, yet its menu must end with Add note.
        assertTrue(AppRun.describe(list.getChildAt(2)).startsWith("Genesis\n1:\n13\n"));
        assertTrue(titles(2).endsWith("Add note, Copy verse, Share, Share as image, Share on Facebook]"));
    }

    // the row's more icon opens its context menu as a long press does
    private ListView contextMenu(int row) {
        // The menu is opened for the icon view inside the row, so the activity reads the row from
        // that view.
        screen.openContextMenu(list.getChildAt(row).findViewById(R.id.verse_menu));
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private String titles(int row) {
        ListView items = contextMenu(row);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getCount(); i++) {
            titles.append(i == 0 ? "[" : ", ").append(((MenuItem) items.getItemAtPosition(i)).getTitle());
        }
        // Dismissed so that the next contextMenu call returns the next dialog, not this one.
        ShadowDialog.getLatestDialog().dismiss();
        return titles.append("]").toString();
    }

    /**
     * Clicks every item whose id matches; an id missing from the menu clicks nothing.
     */
    private void pick(int row, int itemId) {
        ListView items = contextMenu(row);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
            }
        }
    }
}
