package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.bible.BibleDatabase;
import biblia.en.audio.R;
import biblia.en.audio.laodicreduzca.EllosCanso;

@RunWith(RobolectricTestRunner.class)
public class NoteDialogControllerTest {

    @Test
    public void noteIsWrittenChangedAndDeleted() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // the app's own setup copies the bible from the assets, here on the test thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BibleDatabase database = BibleDatabase.getInstance(activity);
        database.startSetup();
        shadowOf(Looper.getMainLooper()).idle();

        NoteDialogController.instance.show(activity, 5, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_text)).setText("First | thought");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        database.openDatabase();
        assertTrue(database.getNoteText(10, 1, 5).startsWith("First | thought|"));
        database.closeDatabase("test");

        NoteDialogController.instance.show(activity, 5, 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = dialog.findViewById(R.id.note_text);
        assertEquals("First | thought", text.getText().toString());
        text.setText("Second");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        database.openDatabase();
        assertEquals("Second", database.getNoteText(10, 1, 5).split("\\|")[0]);
        database.closeDatabase("test");

        NoteDialogController.instance.show(activity, 5, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        database.openDatabase();
        assertNull(database.getNoteText(10, 1, 5));
        database.closeDatabase("test");
        // open lists are told to reload
        assertEquals(EllosCanso.getInstance().contentUri, shadowOf(activity.getContentResolver()).getNotifiedUris().get(0).uri);
        assertEquals(activity.getString(R.string.dialog_note_deleted), ShadowToast.getTextOfLatestToast());
    }
}
