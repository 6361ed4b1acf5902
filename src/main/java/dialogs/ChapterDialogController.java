/*
 * Shows a book's chapter numbers as a grid in a dialog and opens the chapter that is tapped.
 * show() first closes any dialog still open on the single shared instance. It then builds the
 * labels 1 to chapterCount. On a tap it stores that chapter under "last" + bookName, dismisses the
 * dialog and passes book, name, chapter and chapterCount to AppHelper.openChapter. The dialog
 * field is the only state.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import biblia.en.audio.R;
import biblia.en.audio.util.AppHelper;

/**
 * Chapter picker of the verses screen: a grid of the book's chapter numbers; a tap opens that
 * chapter.
 */
public class ChapterDialogController {

    /**
     * One instance serves every caller, so a second show() replaces the dialog that the first one
     * left open.
     */
    public static final ChapterDialogController instance = new ChapterDialogController();

    private Dialog dialog;

    private ChapterDialogController() {
    }

    public void show(final Context context, final int bookId, final int chapterCount, final String bookName) {
        close();

        ArrayList<String> chapters = new ArrayList<>();
        // A chapterCount of 0 or less gives an empty grid.
        for (int i = 1; i <= chapterCount; i++) {
            chapters.add(String.valueOf(i));
        }

        GridView grid = (GridView) LayoutInflater.from(context).inflate(R.layout.dialog_chapters, null);
        grid.setAdapter(new ArrayAdapter<>(context, R.layout.efrai_jehova, R.id.uensenarConser, chapters));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions start at 0 and chapters at 1, so position 4 opens chapter 5.
                int chapter = position + 1;

                // The same key the chapters screen reads to mark the last chapter read
                AppHelper.INSTANCE.getPreferences(context, getClass().getSimpleName()).edit()
                        .putString("last" + bookName, String.valueOf(chapter)).apply();

                close();
                AppHelper.INSTANCE.openChapter(context, bookName, chapter, bookId, 0, chapterCount, 0);
            }
        });

        dialog = new AlertDialog.Builder(context, R.style.popupRationaleStyle)
                .setTitle(bookName)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void close() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was already dismissed, for example by Cancel, so close()
        // can be called at any time.
        dialog = null;
    }
}
