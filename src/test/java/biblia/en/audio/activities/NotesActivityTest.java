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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.bible.BibleDatabase;
import biblia.en.audio.AppRun;
import biblia.en.audio.R;

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    private ListView list;

    @Test
    public void theNotesShowTheirVerseAndDateAndATapChangesOrDeletesThem() throws Exception {
        AppRun.reset();
        Activity home = AppRun.home();
        BibleDatabase.getInstance(home).saveNote(10, 1, 2, "Formless");
        BibleDatabase.getInstance(home).saveNote(430, 3, 17, "Sent to save");
        // the first note was written on 5 March 2020
        SQLiteDatabase file = SQLiteDatabase.openDatabase(home.getDatabasePath("bible.db").getPath(), null, 0);
        file.execSQL("UPDATE notas SET date = ? WHERE text = ?", new Object[]{"2020-03-05 14:07:00", "Formless"});
        file.close();
        shadowOf(home).clickMenuItem(R.id.menu_notes);
        NotesActivity screen = (NotesActivity) AppRun.open(shadowOf(home).getNextStartedActivity());
        list = screen.findViewById(R.id.gseguidSalvaci);

        String first = AppRun.describe(list.getChildAt(0));
        assertTrue(first, first.startsWith("Genesis\n1:\n2\nAnd the earth was without form"));
        assertTrue(first, first.contains("\nFormless\n(Mar 5, 2020, 2:07"));
        assertTrue(AppRun.describe(list.getChildAt(1)).contains("\nSent to save\n("));
        assertFalse(AppRun.optionsMenu(screen.getWindow().getDecorView()).findItem(R.id.menu_notes).isVisible());

        // a changed note gets the date of the change
        note("Without form", 2);
        String changed = AppRun.describe(list.getChildAt(0));
        assertTrue(changed, changed.contains("\nWithout form\n(") && !changed.contains("2020"));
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
        dialog.getButton(text == null ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(rowsLeft, list.getCount());
    }
}
