package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import biblia.en.audio.R;

/**
 * Cursor adapter of the home grid: one cell (layout pensa_ejercit) per book.
 */
public class GridCursorAdapter extends SimpleCursorAdapter {

    /**
     * Callback of the home screen for the book cells.
     */
    public interface Listener {
    }

    public static class ViewHolder {
        public TextView bookName;
    }

    public GridCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        // The holder is made once per cell, recycled cells keep it
        ViewHolder holder = new ViewHolder();
        holder.bookName = view.findViewById(R.id.dtrompColocac);
        view.setTag(holder);

        return view;
    }
}
