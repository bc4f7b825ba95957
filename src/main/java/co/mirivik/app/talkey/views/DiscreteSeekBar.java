/*
 * A horizontal slider whose value is a whole number between a minimum and a maximum read from XML,
 * with a bubble that follows the thumb while a finger is down. Touch positions go through moveTo,
 * which turns an x coordinate into a step and hands it to setProgress. setProgress clamps and
 * stores the step, formats the shown text through the optional transformer, moves the bubble and
 * redraws. trackLeft, trackWidth and thumbX share one geometry, used by drawing, by the thumb
 * rectangle the bubble is placed against, and by the touch mapping, so all three agree on where
 * each value sits.
 */
package co.mirivik.app.talkey.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.mirivik.app.talkey.R;
import co.mirivik.app.talkey.views.bubble.BubbleIndicator;

/**
 * A seek bar that moves in whole steps between min and max (attributes dsb_min and dsb_max). While
 * the thumb is dragged, the value is shown in a bubble above it. Every change of the value is
 * passed through the NumericTransformer, and the bubble shows what it returns.
 */
public class DiscreteSeekBar extends View {

    /**
     * Maps the stored step to the number shown in the bubble; the stored value itself is left
     * unchanged.
     */
    public interface NumericTransformer {
        int transform(int value);
    }

    private int min;
    private int max;
    private int value;
    private String shownText;
    private NumericTransformer numericTransformer;
    private final BubbleIndicator indicator;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final Rect thumbRect = new Rect();

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DiscreteSeekBar, defStyleAttr, 0);
        min = a.getInt(R.styleable.DiscreteSeekBar_dsb_min, 0);
        // max is raised to min when the XML gives a smaller one, so the range max - min is never
        // negative.
        max = Math.max(min, a.getInt(R.styleable.DiscreteSeekBar_dsb_max, 100));
        value = min;
        a.recycle();
        shownText = String.valueOf(value);

        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(0xFFBDBDBD);
        trackPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(0xFF1E88E5);
        progressPaint.setStrokeWidth(3 * density);
        // The bubble is sized once from whichever bound has more characters, so it need not resize
        // while dragging; with min -100 and max 50, "-100" has four characters against two and
        // wins.
        String widest = String.valueOf(max).length() >= String.valueOf(min).length()
                ? String.valueOf(max) : String.valueOf(min);
        indicator = new BubbleIndicator(context, attrs, defStyleAttr, widest);
    }

    public void setNumericTransformer(NumericTransformer transformer) {
        numericTransformer = transformer;
    }

    public void setProgress(int progress) {
        // Clamping keeps out-of-range calls inside [min, max]; an equal value skips all text,
        // bubble and redraw work, so repeated touches on the same step cost nothing.
        progress = Math.max(min, Math.min(max, progress));
        if (progress != value) {
            value = progress;
            int shown = numericTransformer != null ? numericTransformer.transform(value) : value;
            shownText = String.valueOf(shown);
            indicator.setText(shownText);
            updateThumbRect();
            indicator.updateOffset(thumbRect.centerX());
            invalidate();
        }
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackWidth() {
        // Floored at 1 so moveTo never divides by zero when the view is narrower than its padding
        // plus the thumb.
        return Math.max(1f, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius);
    }

    private float thumbX() {
        // An empty range (min == max) pins the thumb at the left end instead of dividing by zero;
        // with min 0, max 10 and value 5 the fraction is 0.5.
        float fraction = max == min ? 0f : (value - min) / (float) (max - min);
        return trackLeft() + fraction * trackWidth();
    }

    private void updateThumbRect() {
        int cx = (int) thumbX();
        int cy = getHeight() / 2;
        thumbRect.set(cx - (int) thumbRadius, cy - (int) thumbRadius, cx + (int) thumbRadius, cy + (int) thumbRadius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the thumb diameter plus vertical padding; width takes whatever the parent
        // offers.
        int height = (int) (thumbRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cy = getHeight() / 2f;
        float left = trackLeft();
        canvas.drawLine(left, cy, left + trackWidth(), cy, trackPaint);
        canvas.drawLine(left, cy, thumbX(), cy, progressPaint);
        canvas.drawCircle(thumbX(), cy, thumbRadius, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture over while the thumb is
                // dragged.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                moveTo(event.getX());
                // The thumb rectangle is refreshed here as well, because setProgress skips it when
                // the touch lands on the current value.
                updateThumbRect();
                indicator.setText(shownText);
                indicator.show(this, thumbRect);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                moveTo(event.getX());
                indicator.reset();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        // Touches outside the track are clamped to its ends, then rounded to the nearest step: on
        // a 200 px track with range 0 to 10, a touch 55 px past trackLeft gives 0.275, times 10 is
        // 2.75, rounded to 3.
        float fraction = (x - trackLeft()) / trackWidth();
        fraction = Math.max(0f, Math.min(1f, fraction));
        setProgress(min + Math.round(fraction * (max - min)));
    }

    @Override
    protected void onDetachedFromWindow() {
        indicator.hide();
        super.onDetachedFromWindow();
    }
}
