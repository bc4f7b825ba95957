/*
 * Shows a floating bubble with text above an anchor view, such as a seek bar, in its own panel
 * window. show attaches a BubbleView to the anchor's window token and sizes it to the screen
 * width. It places the bubble vertically from the anchor's window location and centers the content
 * at a given x, and updateOffset then slides the content sideways while shown. The showing flag
 * and the location array are shared state: show fills location before moveTo reads it. hide
 * removes the window, and BubbleView also calls it when its closing animation completes.
 */
package co.mirivik.app.talkey.views.bubble;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import co.mirivik.app.talkey.views.bubble.anim.BubbleAnimator.BubbleListener;
import co.mirivik.app.talkey.views.bubble.util.ViewUtils;

public class BubbleIndicator {
    private BubbleListener listener;
    private final WindowManager windowManager;
    private boolean showing;
    private BubbleView bubble;
    /**
     * Anchor's position in its window, filled by updateLayoutParams and reused by every later
     * moveTo.
     */
    private int[] location = new int[2];
    /**
     * Screen size in pixels, taken once at construction.
     */
    Point size = new Point();

    public BubbleIndicator(Context context, AttributeSet attrs, int defStyle, String content) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        bubble = new BubbleView(context, attrs, defStyle, content);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        size.set(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Removes any shown bubble first and only sets the content; the bubble stays hidden until show
     * is called again.
     */
    public void showMessage(String text) {
        hide();
        if (bubble != null) {
            bubble.contentView.setContent(text);
        }
    }

    public void setListener(BubbleListener listener) {
        this.listener = listener;
    }

    private void measure() {
        // Width is exactly the screen width, and height may be at most the screen height, so
        // BubbleView takes its content's height.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(size.x, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(size.y, View.MeasureSpec.AT_MOST);
        bubble.measure(widthSpec, heightSpec);
    }

    public void setText(CharSequence text) {
        bubble.contentView.setValue(text);
    }

    public boolean isShowing() {
        return showing;
    }

    public void show(View seekBar, Rect rect) {
        // While already shown, only the opening animation runs again; position and content stay as
        // they were.
        if (isShowing()) {
            bubble.contentView.animateOpen();
        } else {
            final IBinder windowToken = seekBar.getWindowToken();
            // A panel window is attached through the anchor's window token; with none, as when the
            // anchor is not attached, nothing is shown and showing stays false.
            if (windowToken != null) {
                WindowManager.LayoutParams params = createLayoutParams(windowToken);
                params.gravity = Gravity.START | Gravity.TOP;
                // Must run before moveTo, because it fills the location that moveTo adds to the
                // offset.
                updateLayoutParams(seekBar, params, rect.bottom);
                showing = true;
                moveTo(rect.centerX());
                addToWindow(params);
            }
        }
    }

    public void updateOffset(int offset) {
        if (isShowing()) {
            moveTo(offset);
        }
    }

    public void reset() {
        bubble.contentView.animateClose();
    }

    public void hide() {
        if (this.isShowing()) {
            showing = false;
            // showing is cleared before the view is removed, so a second call does nothing.
            windowManager.removeViewImmediate(bubble);
        }
    }

    private void updateLayoutParams(View seekBar, WindowManager.LayoutParams params, int offset) {
        measure();
        int height = bubble.getMeasuredHeight();
        int padding = bubble.contentView.getPaddingBottom();
        seekBar.getLocationInWindow(location);
        params.x = 0;
        // Example: with the anchor at y 400 in its window, a bubble 120 high, an offset of 40 and
        // a bottom padding of 10, y is 400 - 120 + 40 + 10 = 330.
        params.y = location[1] - height + offset + padding;
        params.width = size.x;
        params.height = height;
    }

    private void moveTo(int px) {
        bubble.setPosition(location[0] + px);
    }

    private void addToWindow(WindowManager.LayoutParams params) {
        windowManager.addView(bubble, params);
        bubble.contentView.animateOpen();
    }

    private WindowManager.LayoutParams createLayoutParams(IBinder windowToken) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.flags = modifyFlags(params.flags);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = windowToken;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN;
        params.setTitle("DiscreteSeekBar Indicator:" + Integer.toHexString(this.hashCode()));
        return params;
    }

    /**
     * Clears six flags, then sets four of them again. The window ends up not focusable, not
     * touchable, ignoring cheek presses and free of layout limits, while FLAG_ALT_FOCUSABLE_IM and
     * FLAG_WATCH_OUTSIDE_TOUCH stay cleared.
     */
    private int modifyFlags(int flags) {
        return (flags & ~(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH))
                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    private class BubbleView extends FrameLayout implements BubbleListener {
        private int position;
        private BubbleTextView contentView;

        public BubbleView(Context context, AttributeSet attrs, int defStyle, String content) {
            super(context);
            contentView = new BubbleTextView(context, attrs, defStyle, content);
            addView(contentView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.LEFT | Gravity.TOP));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(
                    MeasureSpec.getSize(widthMeasureSpec),
                    contentView.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The bounds passed in are ignored and the content is centered on position, so content
            // 80 wide at position 300 spans 260 to 340.
            left = position - contentView.getMeasuredWidth() / 2;
            contentView.layout(left, 0,
                    left + contentView.getMeasuredWidth(),
                    contentView.getMeasuredHeight());
        }

        public void setPosition(int position) {
            this.position = position;
            int left = position - contentView.getMeasuredWidth() / 2;
            // Shifts the content by its distance from the current left instead of requesting a
            // layout; a target left of 260 with a current left of 250 gives an offset of 10.
            int offset = left - contentView.getLeft();
            contentView.offsetLeftAndRight(offset);
            // Only the software rendering path is invalidated here, so that it redraws after the
            // offset.
            if (!ViewUtils.isHardwareAccelerated(this)) {
                invalidate();
            }
        }

        @Override
        public void onClosingComplete() {
            if (listener != null) {
                listener.onClosingComplete();
            }
            // After forwarding to the listener, the window is removed, so a finished closing
            // animation also hides the bubble.
            hide();
        }

        @Override
        public void onOpeningComplete() {
            if (listener != null) {
                listener.onOpeningComplete();
            }
        }
    }
}
