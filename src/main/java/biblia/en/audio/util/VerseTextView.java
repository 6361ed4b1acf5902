package biblia.en.audio.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The verse text of the share screen's picture (layout view ecostumbNuestr).
 */
public class VerseTextView extends AppCompatTextView {

    /**
     * Only the two constructors a layout inflater calls are offered; there is no constructor for
     * making it in code.
     */
    public VerseTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerseTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
