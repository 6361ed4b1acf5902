package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import biblia.en.audio.R;

/**
 * Cursor adapter of the chapter grid: one cell (layout efrai_jehova) per chapter, its holder in
 * the cell tag.
 */
public class HolderCursorAdapter extends SimpleCursorAdapter {

    /**
     * Each cell's holder is kept in the cell's tag, so a recycled cell finds its text view without
     * another lookup.
     */
    public static class ViewHolder {
        public TextView textView;
    }

    public HolderCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    /**
     * Runs only when no cell is there to reuse, so findViewById runs once per cell, not once per
     * bind.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        ViewHolder holder = new ViewHolder();
        holder.textView = view.findViewById(R.id.uensenarConser);
        view.setTag(holder);

        return view;
    }
}
