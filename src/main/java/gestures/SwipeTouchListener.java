package gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a horizontal fling into onSwipeNext (to the left) or onSwipePrev (to
 * the right). Every other touch is left to the view, so taps, long presses and scrolls still work.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    /**
     * Minimum horizontal travel in pixels and fling speed in pixels per second.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Only drags more vertical than horizontal are passed on. The distances are since
                // the last scroll event, not since the touch began.
                if (Math.abs(distanceY) > Math.abs(distanceX)) {
                    onVerticalScroll(distanceY);
                }
                // False leaves the scroll to the view.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event may be missing when the gesture began outside the view
                if (e1 == null) {
                    return false;
                }

                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();

                // Example: a fling 150 px left, 40 px down, at 300 px/s turns the chapter. One of
                // 90 px, or more vertical than horizontal, does not.
                if (Math.abs(diffX) <= Math.abs(diffY) || Math.abs(diffX) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) {
                    return false;
                }

                // A finger moving left (negative diffX) means next.
                if (diffX < 0) {
                    onSwipeNext();
                } else {
                    onSwipePrev();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // True only for the end of a handled fling; the view gets every other event
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeNext() {
    }

    public void onSwipePrev() {
    }

    // A vertical drag; distanceY is positive while the content moves up (the list scrolls down)
    protected void onVerticalScroll(float distanceY) {
    }
}
