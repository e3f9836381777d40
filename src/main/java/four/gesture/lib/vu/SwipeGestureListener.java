package four.gesture.lib.vu;

import android.view.MotionEvent;
import android.view.View;

/**
 * Calls one of the onSwipe methods when a touch travels, between ACTION_DOWN and ACTION_UP, more
 * than the threshold along its longer axis.
 */
public abstract class SwipeGestureListener implements View.OnTouchListener {

    private final int threshold;
    private float downX;
    private float downY;

    public SwipeGestureListener(int threshold) {
        this.threshold = threshold;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) > threshold) {
                        return dx > 0 ? onSwipeRight() : onSwipeLeft();
                    }
                } else if (Math.abs(dy) > threshold) {
                    return dy > 0 ? onSwipeBottom() : onSwipeTop();
                }
                return false;
            default:
                return true;
        }
    }

    public abstract boolean onSwipeTop();

    public abstract boolean onSwipeBottom();

    public abstract boolean onSwipeLeft();

    public abstract boolean onSwipeRight();
}
