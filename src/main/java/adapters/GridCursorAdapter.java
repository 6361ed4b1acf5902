package adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Cursor adapter of the home grid: one cell (layout pensa_ejercit) per book.
 */
public class GridCursorAdapter extends SimpleCursorAdapter {

    /**
     * Callback of the home screen for the book cells.
     */
    public interface Listener {
    }

    /**
     * The from columns fill the to views of each book cell; nothing is added to the plain binding.
     */
    public GridCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
