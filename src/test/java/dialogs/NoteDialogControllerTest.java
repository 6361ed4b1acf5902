/*
 * Saves a note holding a "|" through NoteDialogController and opens it again; because the database
 * keeps notes as "text|date|id", the bar inside the text must come back whole.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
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

import app.bible.BibleDatabase;
import biblia.en.audio.R;

@RunWith(RobolectricTestRunner.class)
public class NoteDialogControllerTest {

    @Test
    public void aNoteHoldingABarIsShownWholeWhenOpenedAgain() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // the app's own setup copies the bible from the assets, here on the test thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BibleDatabase.getInstance(activity).startSetup();
        shadowOf(Looper.getMainLooper()).idle();

        // Both show calls use the same arguments, 5 and 0, so the second dialog loads the note the
        // first one saved.
        NoteDialogController.instance.show(activity, 5, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_text)).setText("First | thought");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the save started by the positive button finish before the dialog opens
        // again.
        shadowOf(Looper.getMainLooper()).idle();

        // the database keeps it as "text|date|id"
        NoteDialogController.instance.show(activity, 5, 0);
        EditText text = ShadowDialog.getLatestDialog().findViewById(R.id.note_text);
        assertEquals("First | thought", text.getText().toString());
    }
}
