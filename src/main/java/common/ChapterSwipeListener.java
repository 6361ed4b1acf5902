package common;

import android.content.Context;

import gestures.SwipeTouchListener;

/**
 * Touch listener of the verse list: scrolling down hides the toolbar, scrolling up shows it, and
 * a horizontal fling turns the chapter (left: next, right: previous).
 */
public class ChapterSwipeListener extends SwipeTouchListener {

    public ChapterSwipeListener(Context context) {
        super(context);
    }

    @Override
    public void onSwipeNext() {
        nextChapter();
    }

    @Override
    public void onSwipePrev() {
        prevChapter();
    }

    /**
     * Called only for drags more vertical than horizontal, so distanceY is never zero here.
     */
    @Override
    protected void onVerticalScroll(float distanceY) {
        if (distanceY > 0) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    /**
     * These four are empty, so an instance that overrides none of them does nothing on a gesture.
     */
    public void showToolbar() {
    }

    public void hideToolbar() {
    }

    public void nextChapter() {
    }

    public void prevChapter() {
    }
}
