package android.support.v4.h;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Short name of the served ViewPager (support 28.0.0); f is its OnPageChangeListener and a(f) is
 * addOnPageChangeListener.
 */
public class ar extends ViewPager {

    public ar(Context context) {
        super(context);
    }

    public ar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void a(f listener) {
        addOnPageChangeListener(listener);
    }

    /**
     * OnPageChangeListener: a(int, float, int) scrolled, a(int) selected, a_(int) state changed.
     */
    public interface f extends ViewPager.OnPageChangeListener {
        void a(int position, float positionOffset, int positionOffsetPixels);

        void a(int position);

        void a_(int state);

        @Override
        default void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            a(position, positionOffset, positionOffsetPixels);
        }

        @Override
        default void onPageSelected(int position) {
            a(position);
        }

        @Override
        default void onPageScrollStateChanged(int state) {
            a_(state);
        }
    }
}
