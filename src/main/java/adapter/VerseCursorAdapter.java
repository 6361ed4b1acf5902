/*
 * Binds the rows of the verse lists that mix books. Each row's eight views are looked up once,
 * when SimpleCursorAdapter inflates the row, so a recycled row skips the lookups. The screens'
 * getView overrides read the holder back with getTag to fill what the from/to columns don't cover:
 * book name, icons and the comment views.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import biblia.en.audio.R;

/**
 * Cursor adapter of the verse lists that mix books (row layout contig_adora), its holder in the
 * row tag.
 */
public class VerseCursorAdapter extends SimpleCursorAdapter {

    /**
     * Only the views named in a list's to array are bound from the cursor; a screen fills or hides
     * the rest itself on every getView, since a recycled row keeps what the last verse left.
     */
    public static class ViewHolder {
        public TextView verseNumber;
        public TextView verseText;
        public TextView commentText;
        public TextView shortComment;
        public TextView chapterNumber;
        public TextView bookName;
        public ImageView moreIcon;
        public ImageView facebookIcon;
    }

    // listType tells the lists apart (1 highlights, 2 favourites, 3 notes); their rows bind alike
    public VerseCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, int listType) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        ViewHolder holder = new ViewHolder();
        holder.verseNumber = view.findViewById(R.id.ver_num);
        holder.verseText = view.findViewById(R.id.htuvieroTazones);
        holder.commentText = view.findViewById(R.id.verse_comment);
        holder.shortComment = view.findViewById(R.id.verse_note);
        holder.chapterNumber = view.findViewById(R.id.ver_chap);
        holder.bookName = view.findViewById(R.id.verse_book);
        holder.moreIcon = view.findViewById(R.id.verse_menu);
        holder.facebookIcon = view.findViewById(R.id.verse_share);
        view.setTag(holder);

        return view;
    }
}
