/*
 * Opens the favourites and the notes screens from the home screen's options menu and walks each
 * list through its taps. Rows are put straight into the database first. The shared open helper
 * leaves the started screen and its list in fields, where the test and the note helper use them.
 * Each change is followed by idling the main looper, so the list reloads before its row count is
 * checked, and both tests end on the empty-list text.
 */
package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;

/** The favourites and notes lists as the home menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesNotesTest {

    /**
     * home stays the launching activity; screen and list are set by open() and replaced on each
     * call.
     */
    private Activity home;
    private BibleDatabase database;
    private Activity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        home = AppRun.home();
        database = BibleDatabase.getInstance(home);
        // The database is opened here so the test can write favourites and notes before any list
        // screen loads them.
        database.openDatabase();
    }

    private void open(int menuItem) throws Exception {
        shadowOf(home).clickMenuItem(menuItem);
        // The intent the menu click started is opened as a real activity, so its list is built
        // from the database.
        screen = AppRun.open(shadowOf(home).getNextStartedActivity());
        list = screen.findViewById(R.id.gseguidSalvaci);
        // The opened screen's own menu hides the item that leads to itself.
        assertFalse(AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(menuItem).isVisible());
    }

    @Test
    public void favouritesOpenTheirChapterAndTheStarTakesThemOff() throws Exception {
        // Favourites are stored by their id strings; the rows asserted below are what these two
        // ids show.
        database.toggleBis("4");
        database.toggleBis("26138");
        open(R.id.menu_fav);
        assertTrue(AppRun.describe(list).startsWith("Genesis\n1:\n4\nAnd God saw the light, that it was good"));
        assertTrue(AppRun.describe(list.getChildAt(1)).startsWith("John\n3:\n17\nFor God sent not his Son"));
        // Tapping the second row starts the chapter screen at that verse, with Daily 0.
        shadowOf(list).performItemClick(1);
        assertEquals("Bundle[{ChapQuant=21, Ver=17, Book=43, Chap=3, Daily=0, BookName=John}]",
                shadowOf(screen).getNextStartedActivity().getExtras().toString());

        // Each pass removes the current first row with its star; after idling, the count drops
        // from 2 to 1, then from 1 to 0.
        for (int left = 1; left >= 0; left--) {
            list.getChildAt(0).findViewById(R.id.verse_menu).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, list.getCount());
        }
        assertFalse(database.isBis("4") || database.isBis("26138"));
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains("No favorite verses yet."));
    }

    @Test
    public void notesShowTheirVerseAndDateAndATapChangesOrDeletesThem() throws Exception {
        database.saveNote(10, 1, 2, "Formless");
        database.saveNote(430, 3, 17, "Sent to save");
        // Flag 0 is OPEN_READWRITE; the file is opened directly to set a fixed date that the
        // formatted row can be checked against.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(home.getDatabasePath("bible.db").getPath(), null, 0);
        file.execSQL("UPDATE notas SET date = ? WHERE text = ?", new Object[]{"2020-03-05 14:07:00", "Formless"});
        file.close();
        open(R.id.menu_notes);
        String first = AppRun.describe(list.getChildAt(0));
        assertTrue(first, first.startsWith("Genesis\n1:\n2\nAnd the earth was without form"));
        // The stored 14:07 shows as the 12-hour time 2:07 after the month, day and year.
        assertTrue(first, first.contains("\nFormless\n(Mar 5, 2020, 2:07"));
        assertTrue(AppRun.describe(list.getChildAt(1)).contains("\nSent to save\n("));

        // a changed note gets the date of the change
        note("Without form", 2);
        String changed = AppRun.describe(list.getChildAt(0));
        assertTrue(changed, changed.contains("\nWithout form\n(") && !changed.contains("2020"));
        // Each delete removes one note, leaving 1 row, then 0.
        note(null, 1);
        note(null, 0);
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains("No notes yet."));
    }

    // taps the first row; saves its note with this text, or deletes it when text is null
    private void note(String text, int rowsLeft) {
        shadowOf(list).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.note_text)).setText(text);
        }
        // The positive button saves the typed text; the neutral button deletes the note.
        dialog.getButton(text == null ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the list reload before its count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rowsLeft, list.getCount());
    }
}
