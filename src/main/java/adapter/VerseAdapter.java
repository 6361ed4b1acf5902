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
 * Cursor adapter of the verses of a chapter (row layout mundo_deslea), its holder in the row tag.
 */
public class VerseAdapter extends SimpleCursorAdapter {

    /**
     * The list screens read this holder back from the row's tag to set the fields the from/to
     * mapping does not fill.
     */
    public static class ViewHolder {
        public TextView text;
        public TextView number;
        public TextView comment;
        public TextView note;
        public TextView subheading;
        public ImageView menuIcon;
        public ImageView shareIcon;
    }

    public VerseAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Runs only for a new row; recycled rows keep the holder set here, so each view is looked up
     * once.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        ViewHolder holder = new ViewHolder();
        holder.text = view.findViewById(R.id.htuvieroTazones);
        holder.number = view.findViewById(R.id.spromesaEtiop);
        holder.comment = view.findViewById(R.id.verse_comment);
        holder.note = view.findViewById(R.id.verse_note);
        holder.subheading = view.findViewById(R.id.verse_subheading);
        holder.menuIcon = view.findViewById(R.id.verse_menu);
        holder.shareIcon = view.findViewById(R.id.verse_share);
        view.setTag(holder);

        return view;
    }

    // A reused row forgets the last verse's commentary and note: getView sets them only for a
    // verse that has them, and the context menu offers to copy what the row holds
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.comment.setText("");
        holder.note.setText("");
        // Cleared before super.bindView, so the mapped columns can still write this verse's values
        // over the blanks.
        super.bindView(view, context, cursor);
    }
}
