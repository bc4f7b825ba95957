/*
 * A ViewPager that ignores swipe gestures until setPagingEnabled(true) is called; both touch hooks
 * defer to ViewPager only while the flag is set.
 */
package co.mirivik.app.talkey.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {

    /**
     * Determines if swiping is enabled
     */
    private boolean pagingEnabled = false;

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(pagingEnabled)
            return super.onInterceptTouchEvent(event);

        // Not intercepting leaves touches to the child views, so they still get taps.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(pagingEnabled)
            return super.onTouchEvent(event);
        // Reporting the event unhandled keeps the pager from dragging between pages.
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
