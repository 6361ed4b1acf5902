package biblia.en.audio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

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

/**
 * The notes as the home menu opens them: one on Genesis 1:2 written on 5 March 2020 at 14:07, one
 * on John 3:17.
 */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    private BibleDatabase database;
    private ActivityController<NotesActivity> controller;
    private Activity screen;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        AppRun.reset();
        Activity home = AppRun.home();
        database = BibleDatabase.getInstance(home);
        database.openDatabase();
        database.saveNote(10, 1, 2, "Formless");
        database.saveNote(430, 3, 17, "Sent to save");
        SQLiteDatabase file = SQLiteDatabase.openDatabase(home.getDatabasePath("bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        file.execSQL("UPDATE notas SET date = ? WHERE text = ?", new Object[]{"2020-03-05 14:07:00", "Formless"});
        file.close();

        shadowOf(home).clickMenuItem(R.id.menu_notes);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(NotesActivity.class.getName(), next.getComponent().getClassName());
        controller = Robolectric.buildActivity(NotesActivity.class, next).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.gseguidSalvaci);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        database.closeDatabase("NotesActivityTest");
    }

    @Test
    public void listsTheNotesWithTheirVerseAndDate() {
        assertEquals(2, list.getCount());
        String first = AppRun.describe(list.getChildAt(0));
        assertTrue(first, first.startsWith("Genesis\n1:\n2\nAnd the earth was without form"));
        assertTrue(first, first.contains("\nFormless\n(Mar 5, 2020, 2:07"));
        assertTrue(AppRun.describe(list.getChildAt(1)).contains("\nSent to save\n("));
        assertFalse(AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.menu_notes).isVisible());
    }

    @Test
    public void aTapOpensTheNoteToChangeItsTextAndDateOrDeleteIt() throws Exception {
        note(0, "Without form");
        String changed = AppRun.describe(list.getChildAt(0));
        assertTrue(changed, changed.contains("\nWithout form\n("));
        assertFalse(changed, changed.contains("2020"));

        note(0, null);
        note(0, null);
        assertEquals(0, list.getCount());
        assertTrue(AppRun.describe(screen.getWindow().getDecorView()).contains("No notes yet."));
    }

    // taps a row; saves the dialog's note with this text, or deletes it when text is null
    private void note(int position, String text) {
        int rows = list.getCount();
        shadowOf(list).performItemClick(position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text == null) {
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        } else {
            ((EditText) dialog.findViewById(R.id.note_text)).setText(text);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(text == null ? rows - 1 : rows, list.getCount());
    }
}
