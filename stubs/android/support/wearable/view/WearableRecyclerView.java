/*
 * Stand-in for the wearable support library's WearableRecyclerView: a RecyclerView for round
 * screens. With centre edge items on, the first and last item can scroll to the middle; with the
 * circular gesture on, dragging round the bezel ring (the outer bezelWidth part of the radius)
 * scrolls one screen per scrollDegreesPerScreen degrees.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class WearableRecyclerView extends RecyclerView {
    private boolean centerEdgeItems;
    private boolean circularScrolling;
    private float bezelWidth = 0.5f;
    private float scrollDegreesPerScreen = 180f;
    private boolean inBezelGesture;
    private double lastAngle;

    /**
     * Only the inflation constructor exists here; the library's WearableRecyclerView can also be
     * built from a Context alone.
     */
    public WearableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHasFixedSize(true);
        setClipToPadding(false);
    }

    public void setCenterEdgeItems(boolean isEnabled) {
        centerEdgeItems = isEnabled;
        requestLayout();
    }

    public void setCircularScrollingGestureEnabled(boolean isEnabled) {
        circularScrolling = isEnabled;
    }

    public void setBezelWidth(float fraction) {
        bezelWidth = fraction;
    }

    public void setScrollDegreesPerScreen(float degreesPerScreen) {
        scrollDegreesPerScreen = degreesPerScreen;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (centerEdgeItems && getChildCount() > 0) {
            View first = getChildAt(0);
            int padding = Math.max(0, (getHeight() - first.getHeight()) / 2);
            if (getPaddingTop() != padding || getPaddingBottom() != padding) {
                setPadding(getPaddingLeft(), padding, getPaddingRight(), padding);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (circularScrolling && handleBezelGesture(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean handleBezelGesture(MotionEvent event) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dx = event.getX() - cx;
        float dy = event.getY() - cy;
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float radius = Math.min(cx, cy);
                inBezelGesture = radius > 0 && Math.hypot(dx, dy) > radius * (1 - bezelWidth);
                lastAngle = angle;
                return inBezelGesture;
            case MotionEvent.ACTION_MOVE:
                if (!inBezelGesture) {
                    return false;
                }
                double delta = angle - lastAngle;
                if (delta > 180) {
                    delta -= 360;
                } else if (delta < -180) {
                    delta += 360;
                }
                lastAngle = angle;
                if (scrollDegreesPerScreen > 0) {
                    scrollBy(0, (int) (delta / scrollDegreesPerScreen * getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean was = inBezelGesture;
                inBezelGesture = false;
                return was;
            default:
                return inBezelGesture;
        }
    }
}
