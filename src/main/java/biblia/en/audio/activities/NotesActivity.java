/*
 * Lists the notes through the shared list setup, showing each note and its date in the row's
 * comment views, with both icons hidden. A row tap opens the note dialog for the row's id. A
 * content observer on the provider's verse Uri reloads the list whenever the dialog signals a
 * change. onDestroy removes the observer and dismisses the dialog if this screen opened one.
 */
package biblia.en.audio.activities;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.VerseCursorAdapter;
import biblia.en.audio.R;
import biblia.en.audio.laodicreduzca.EllosCanso;
import dialogs.NoteDialogController;

/**
 * The notes with their verse and date; a tap opens the note to change or delete it.
 */
public class NotesActivity extends VerseListActivity {

    /**
     * Set once a dialog has been opened here, so onDestroy dismisses only when this screen could
     * have shown one.
     */
    private boolean noteShown;

    // the note dialog tells the verse lists to reload
    private final ContentObserver notesObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            reload();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = createList("Notes", R.string.notes_title, R.id.menu_notes, R.string.notes_empty);
        // notas fills the comment view and date the note view; listType 3 marks this list as the
        // notes.
        adapter = new VerseCursorAdapter(this, R.layout.contig_adora, null,
                new String[]{"texto", "numero", "capitulo", "notas", "date"},
                new int[]{R.id.htuvieroTazones, R.id.ver_num, R.id.ver_chap, R.id.verse_comment, R.id.verse_note}, 0, 3) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) view.getTag();

                holder.bookName.setText(database.getBookName(getCursor().getInt(getCursor().getColumnIndexOrThrow("libro"))));
                holder.chapterNumber.append(":");
                // the note and its date, in views the row layout hides
                holder.commentText.setVisibility(View.VISIBLE);
                holder.shortComment.setVisibility(View.VISIBLE);
                // No menu or share icon on a note row; the row tap is its only action.
                holder.moreIcon.setVisibility(View.GONE);
                holder.facebookIcon.setVisibility(View.GONE);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is the cursor's _id column, which the adapter reports for each row,
                // narrowed to int for the dialog.
                NoteDialogController.instance.show(NotesActivity.this, (int) id, 4);
                noteShown = true;
            }
        });

        // true also matches Uris below contentUri; the observer's handler is on the main looper,
        // so reload changes the list on the UI thread.
        getContentResolver().registerContentObserver(EllosCanso.getInstance().contentUri, true, notesObserver);
        reload();
    }

    @Override
    protected Cursor query() {
        return database.getNotesCursor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed with the screen so a later change cannot reload a destroyed list.
        getContentResolver().unregisterContentObserver(notesObserver);
        if (noteShown) {
            NoteDialogController.instance.dismiss();
        }
    }
}
