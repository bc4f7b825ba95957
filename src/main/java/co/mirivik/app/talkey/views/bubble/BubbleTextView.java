/*
 * A round blue label that grows from and shrinks to its bottom centre. setContent fixes a minimum
 * square size from a sample text, while setValue only swaps the text, so updates during a drag
 * keep one size. animateOpen and animateClose each build a new BubbleAnimator that starts from the
 * current scale. When a run finishes without being cancelled, the parent hears which one ended,
 * but only if it implements BubbleListener.
 */
package co.mirivik.app.talkey.views.bubble;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewParent;
import android.widget.TextView;

import co.mirivik.app.talkey.views.bubble.anim.BubbleAnimator;

/**
 * The bubble that shows the seek bar's value. It is sized for its content text, so the bubble
 * keeps one width while the value changes, and it grows when opening and shrinks when closing.
 * The parent is told through its BubbleListener when either animation ends.
 */
public class BubbleTextView extends TextView {
    /**
     * Length of each open or close run, in milliseconds.
     */
    private static final long ANIMATION_DURATION = 150;
    private BubbleAnimator animator;
    /**
     * Current scale factor; each new run starts from it, so a close that interrupts an opening
     * continues from the partly grown size.
     */
    private float scale = 0f;

    public BubbleTextView(Context context, AttributeSet attrs, int defStyle, String content) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0xFF1E88E5);
        setBackground(background);
        setContent(content);
        // Starts fully shrunk, so the bubble is not visible until animateOpen runs.
        applyScale(0f);
    }

    /**
     * The widest text the bubble must hold; the bubble is at least this wide and as tall as wide.
     */
    public void setContent(String content) {
        // Both minimums take the text width plus the side paddings: a 30 px text with 16 px
        // padding on each side gives 62 px for width and height alike.
        int width = (int) getPaint().measureText(content == null ? "" : content)
                + getPaddingLeft() + getPaddingRight();
        setMinWidth(width);
        setMinHeight(width);
        setText(content);
    }

    public void setValue(CharSequence value) {
        setText(value);
    }

    public void animateOpen() {
        animateTo(1f, true);
    }

    public void animateClose() {
        animateTo(0f, false);
    }

    private void animateTo(float target, final boolean opening) {
        // Cancelling the old run stops its frames, and BubbleAnimator then withholds its onEnd, so
        // only the latest run ever reports to the parent.
        if (animator != null) {
            animator.cancel();
        }
        animator = new BubbleAnimator(scale, target, new BubbleAnimator.FrameListener() {
            @Override
            public void onFrame(float value) {
                applyScale(value);
            }

            @Override
            public void onEnd() {
                ViewParent parent = getParent();
                if (parent instanceof BubbleAnimator.BubbleListener) {
                    if (opening) {
                        ((BubbleAnimator.BubbleListener) parent).onOpeningComplete();
                    } else {
                        ((BubbleAnimator.BubbleListener) parent).onClosingComplete();
                    }
                }
            }
        });
        animator.setDuration(ANIMATION_DURATION);
        animator.start();
    }

    private void applyScale(float value) {
        scale = value;
        // The pivot is recomputed on every frame because the measured size is zero until layout,
        // as in the constructor's first call; a pivot at the bottom centre makes the bubble grow
        // upward from its bottom edge.
        setPivotX(getMeasuredWidth() / 2f);
        setPivotY(getMeasuredHeight());
        setScaleX(value);
        setScaleY(value);
    }
}
