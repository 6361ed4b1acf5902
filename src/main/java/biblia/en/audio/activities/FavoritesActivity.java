/*
 * Lists the blessed verses through the shared list setup and adds the book name and a star to each
 * row. The star toggles the verse's flag and reads the list again, so the row leaves at once. A
 * row tap hands book, chapter, verse and the book's chapter count to AppHelper.openChapter.
 */
package biblia.en.audio.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import adapter.VerseCursorAdapter;
import biblia.en.audio.R;

/**
 * The favourite verses (bis = 1): a tap opens the chapter at that verse, the row's star takes
 * the verse off the list.
 */
public class FavoritesActivity extends VerseListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = createList("Favorites", R.string.favorites_title, R.id.menu_fav, R.string.favorites_empty);
        // texto, numero and capitulo fill the text, verse number and chapter views; listType 2
        // marks this list as the favourites.
        adapter = new VerseCursorAdapter(this, R.layout.contig_adora, null,
                new String[]{"texto", "numero", "capitulo"},
                new int[]{R.id.htuvieroTazones, R.id.ver_num, R.id.ver_chap}, 0, 2) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                VerseCursorAdapter.ViewHolder holder = (VerseCursorAdapter.ViewHolder) view.getTag();
                // Read now, while the cursor stands on this row, and kept final for the click,
                // because by click time the cursor may stand on another row.
                final String id = getCursor().getString(getCursor().getColumnIndexOrThrow("_id"));

                holder.bookName.setText(database.getBookName(getCursor().getInt(getCursor().getColumnIndexOrThrow("libro"))));
                // Runs after super.getView has set the chapter text afresh, so the colon is added
                // once per bind, never piling up on a recycled row.
                holder.chapterNumber.append(":");
                holder.facebookIcon.setVisibility(View.GONE);
                holder.moreIcon.setImageResource(R.drawable.ic_star);
                holder.moreIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        database.toggleBis(id);
                        appHelper.showSnackbar(FavoritesActivity.this, v, getString(R.string.melimelJuntame), "SHORT", 1);
                        // The list is queried again, so the toggled verse drops out and an emptied
                        // list shows its message.
                        reload();
                    }
                });
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) adapter.getItem(position);
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                // The chapter count is looked up here from the book id, since the favourites
                // cursor carries only book, chapter and verse.
                appHelper.openChapter(FavoritesActivity.this, database.getBookName(book),
                        cursor.getInt(cursor.getColumnIndexOrThrow("capitulo")), book,
                        cursor.getInt(cursor.getColumnIndexOrThrow("numero")), database.countChapters(book), 0);
            }
        });

        reload();
    }

    @Override
    protected Cursor query() {
        return database.getBlessedVersesCursor();
    }

    // a favourite taken off or added in a chapter opened from here shows on the way back
    @Override
    public void onRestart() {
        super.onRestart();
        reload();
    }
}
