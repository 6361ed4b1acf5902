package biblia.en.audio.demandaqmcxe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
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

import java.util.ArrayList;
import java.util.List;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;
import biblia.en.audio.activities.VersesActivity;
import biblia.en.audio.laodicreduzca.EllosCanso;
import biblia.en.audio.share.VerseShareActivity;

/**
 * The highlights list as the home menu opens it: Genesis 1:2, Genesis 1:4 and John 3:17 marked in
 * three colours, Genesis 1:2 and John 3:17 with a note. The list's first row is its header.
 */
@RunWith(RobolectricTestRunner.class)
public class TraerTiemposTest {

    private BibleDatabase database;
    private ActivityController<TraerTiempos> controller;
    private Activity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        Activity home = AppRun.home();
        database = BibleDatabase.getInstance(home);
        database.openDatabase();
        database.setMark("2", 3);
        database.setMark("4", 5);
        database.setMark("26138", 1);
        database.saveNote(10, 1, 2, "Formless");
        database.saveNote(430, 3, 17, "Sent to save");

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
        controller.pause().stop().destroy();
        database.closeDatabase("TraerTiemposTest");
    }

    @Test
    public void listsTheMarkedVersesAndATapOpensTheChapterAtThatVerse() {
        assertEquals(4, list.getCount());
        assertTrue(AppRun.describe(list).startsWith("Highlighted verses\nGenesis\n1:\n2\nAnd the earth was without form"));
        assertTrue(AppRun.describe(list.getChildAt(3)).startsWith("John\n3:\n17\nFor God sent not his Son"));
        assertTrue(AppRun.describe(list.getChildAt(1)).endsWith("Formless\n"));
        assertTrue(AppRun.describe(list.getChildAt(3)).endsWith("Sent to save\n"));
        assertNotEquals(background(1), background(2));

        list.getChildAt(2).performClick();
        Intent chapter = shadowOf(screen).getNextStartedActivity();
        assertEquals(VersesActivity.class.getName(), chapter.getComponent().getClassName());
        assertEquals("Genesis", chapter.getStringExtra("BookName"));
        assertEquals(1, chapter.getIntExtra("Book", 0));
        assertEquals(1, chapter.getIntExtra("Chap", 0));
        assertEquals(4, chapter.getIntExtra("Ver", 0));
        assertEquals(50, chapter.getIntExtra("ChapQuant", 0));

        Menu menu = AppRun.optionsMenu(screen.getWindow().getDecorView());
        assertFalse(menu.findItem(R.id.menu_high).isVisible());
        assertTrue(menu.findItem(R.id.menu_fav).isVisible());
    }

    @Test
    public void theContextMenuActsOnTheVerseOfItsRowBelowTheHeader() {
        assertTrue(titles(2).contains("Remove highlight"));
        assertFalse(titles(2).contains("Copy note"));
        pick(2, R.id.share_as_img);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(VerseShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(1, share.getIntExtra("b_id", 0));
        assertEquals(1, share.getIntExtra("c_number", 0));
        assertEquals(4, share.getIntExtra("v_number", 0));

        List<String> noted = titles(3);
        assertTrue(noted.contains("Edit note") && noted.contains("Copy note"));
        pick(3, 7777);
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Sent to save", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(1, R.id.fav);
        assertTrue(database.isBis("2"));
        assertTrue(titles(1).contains("Remove from favorites"));
    }

    @Test
    public void unmarkDropsTheRowUntilTheEmptyMessageShows() throws Exception {
        for (int rows = 3; rows > 0; rows--) {
            pick(1, R.id.mark);
            final int left = rows;
            AppRun.idleUntil(() -> list.getCount() == left);
            assertEquals(left, list.getCount());
        }
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains("You have no highlighted verses yet."));
    }

    @Test
    public void aRowScrolledIntoTheViewOfANotedRowOffersNoNote() throws Exception {
        // Genesis 1:5 to 1:13 marked too (no commentary), 1:4 to 1:8 with a note
        for (String verse : new String[]{"5", "7", "8", "9", "10", "11", "12", "13"}) {
            database.setMark(verse, 2);
        }
        for (int verse : new int[]{4, 5, 7, 8}) {
            database.saveNote(10, 1, verse, "Day " + verse);
        }
        screen.getContentResolver().notifyChange(EllosCanso.getInstance().highlightsUri, null);
        AppRun.idleUntil(() -> list.getCount() == 12);

        // a finger scrolls to the end: rows that leave the top lend their views to the rows below
        for (int i = 0; i < 20; i++) {
            list.scrollListBy(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppRun.describe(list.getChildAt(2)).startsWith("Genesis\n1:\n13\n"));
        List<String> titles = titles(2);
        assertTrue(titles.contains("Add note"));
        assertFalse(titles.contains("Copy note"));
    }

    private int background(int position) {
        return ((ColorDrawable) list.getChildAt(position).getBackground()).getColor();
    }

    // the row's more icon opens its context menu as a long press does
    private ListView contextMenu(int position) {
        screen.openContextMenu(list.getChildAt(position).findViewById(R.id.verse_menu));
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private List<String> titles(int position) {
        ListView items = contextMenu(position);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
        }
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    private void pick(int position, int itemId) {
        ListView items = contextMenu(position);
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId) {
                shadowOf(items).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no item " + itemId);
    }
}
