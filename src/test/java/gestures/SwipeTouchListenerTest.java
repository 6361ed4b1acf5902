package gestures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeTouchListenerTest {

    private final StringBuilder calls = new StringBuilder();

    @Test
    public void flingToTheLeftReachesOnSwipeNext() {
        SwipeTouchListener listener = new SwipeTouchListener(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSwipeNext() {
                calls.append("next");
            }

            @Override
            public void onSwipePrev() {
                calls.append("prev");
            }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        long t = SystemClock.uptimeMillis();

        // a tap is left to the view
        assertFalse(listener.onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0)));
        listener.onTouch(view, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 305, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 200, 305, 0));
        listener.onTouch(view, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 310, 0));

        assertEquals("next", calls.toString());
    }
}
