package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;

/**
 * Text size picker: stores the "fontSize" step that the screens turn into the scale "1." + step,
 * then shows the calling screen again with it.
 */
public class TextSizeController {

    public static final TextSizeController instance = new TextSizeController();

    // Steps offered; a step of 10 or more would read as a smaller scale ("1.10" = 1.1)
    private static final int[] STEPS = {0, 2, 4, 6, 8};

    private Dialog dialog;

    private TextSizeController() {
    }

    public void show(final Context context, final int verse, final int book, final int chapter,
                     final int chapterCount, final String bookName, final int daily) {
        close();

        // The stored step is not a scale. The default 0 means 100%.
        int current = AppHelper.INSTANCE.getPreferences(context, getClass().getSimpleName()).getInt("fontSize", 0);
        // A stored step that is not in STEPS leaves no item checked (-1).
        int checked = -1;
        String[] labels = new String[STEPS.length];
        for (int i = 0; i < STEPS.length; i++) {
            // The label is a percent: step 4 shows 140.
            labels[i] = context.getString(R.string.dialog_text_size_step, 100 + STEPS[i] * 10);
            if (STEPS[i] == current) {
                checked = i;
            }
        }

        dialog = new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                .setTitle(R.string.dialog_text_size_title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // which indexes STEPS, as labels were built in the same order.
                        AppHelper.INSTANCE.getPreferences(context, getClass().getSimpleName()).edit()
                                .putInt("fontSize", STEPS[which]).apply();
                        // Closed before the screen is left or made again.
                        close();

                        // The scale is applied when a screen starts: the chapter is opened again,
                        // the settings screen is made again
                        if (!bookName.isEmpty()) {
                            AppHelper.INSTANCE.openChapter(context, bookName, chapter, book, verse, chapterCount, daily);
                            // The old chapter screen is finished, so only the reopened one stays.
                            // A non-Activity context leaves it open.
                            if (context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        } else if (context instanceof Activity) {
                            ((Activity) context).recreate();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
