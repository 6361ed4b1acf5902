/*
 * Shows one verse's note in a dialog so it can be written, changed or deleted. show() reads the
 * verse's number, chapter and book row id from its row. It turns that row id into the book number
 * that notes are keyed by, loads the note text and id, and closes the database before building the
 * dialog. Each button later opens and closes the database again for its own write. After a write,
 * notifyLists signals both list Uris and shows a toast. The single instance keeps only the open
 * dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.bible.BibleDatabase;
import biblia.en.audio.R;
import biblia.en.audio.SepamosMurio;
import biblia.en.audio.laodicreduzca.EllosCanso;
import biblia.en.audio.util.AppHelper;

/**
 * Note of a verse: shows the verse reference with its note to write, change or delete.
 */
public class NoteDialogController {

    public static final NoteDialogController instance = new NoteDialogController();

    private Dialog dialog;

    private NoteDialogController() {
    }

    /**
     * @param verseId The verse _id
     * @param from    The screen that asks (0 verses, 3 highlights, 4 notes); every open list is reloaded
     *                after a change, so it does not change what the dialog does
     */
    public void show(final Context context, int verseId, int from) {
        // Only one note dialog is open at a time, so an earlier one is dismissed first.
        dismiss();

        final BibleDatabase database = BibleDatabase.getInstance(context);
        final String tag = getClass().getSimpleName();

        database.openDatabase();
        Cursor verseCursor = database.getVerseCursor(verseId);
        // An unknown verse id shows nothing, but the cursor and the database are still closed.
        if (verseCursor == null || verseCursor.getCount() == 0) {
            if (verseCursor != null) {
                verseCursor.close();
            }
            database.closeDatabase(tag);
            return;
        }
        final int verse = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
        final int chapter = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
        int bookId = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
        verseCursor.close();

        // Notes are keyed by book number, not by the book's row id
        final int book = database.getBookNumberById(bookId);
        String bookName = AppHelper.INSTANCE.formatText(database.getBookName(bookId), SepamosMurio.selectedStyle);
        String note = database.getNoteText(book, chapter, verse);
        // A noteId of 0 means the verse has no note; it decides whether the delete button appears
        // and whether an emptied text deletes anything.
        final int noteId = database.getNoteId(book, chapter, verse);
        database.closeDatabase(tag);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_note, null);
        final EditText noteText = view.findViewById(R.id.note_text);
        if (note != null) {
            // The note comes as "text|date|id"; the text itself may hold a '|'
            note = note.substring(0, note.lastIndexOf('|', note.lastIndexOf('|') - 1));
            noteText.setText(note);
            // Puts the cursor after the existing text, so typing continues the note.
            noteText.setSelection(note.length());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                .setTitle(bookName + " " + chapter + ":" + verse)
                .setView(view)
                .setPositiveButton(R.string.dialog_note_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Trimmed, so a text of only spaces counts as empty.
                        String text = noteText.getText().toString().trim();

                        database.openDatabase();
                        if (!text.isEmpty()) {
                            // Any non-empty text goes to saveNote, whether or not the verse
                            // already had a note.
                            database.saveNote(book, chapter, verse, text);
                        } else if (noteId != 0) {
                            // Emptying a note removes it
                            database.deleteNote(noteId);
                        }
                        database.closeDatabase(tag);

                        // Nothing changed when an empty text is saved for a verse without a note,
                        // so the lists are not reloaded and no toast is shown.
                        if (!text.isEmpty() || noteId != 0) {
                            notifyLists(context, text.isEmpty() ? R.string.dialog_note_deleted : R.string.dialog_note_saved);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        // Deleting is offered only for a note that exists.
        if (noteId != 0) {
            builder.setNeutralButton(R.string.dialog_note_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    database.openDatabase();
                    database.deleteNote(noteId);
                    database.closeDatabase(tag);

                    notifyLists(context, R.string.dialog_note_deleted);
                }
            });
        }

        // builder.show() creates and shows the dialog; keeping it lets dismiss() close it later.
        dialog = builder.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    // The lists' cursors watch these Uris, so their loaders query again
    private void notifyLists(Context context, int message) {
        // Both Uris are signalled because the verses, highlights and notes lists may each show the
        // note.
        EllosCanso provider = EllosCanso.getInstance();
        context.getContentResolver().notifyChange(provider.contentUri, null);
        context.getContentResolver().notifyChange(provider.highlightsUri, null);

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
