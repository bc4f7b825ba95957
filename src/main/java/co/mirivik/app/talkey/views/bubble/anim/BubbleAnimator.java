/*
 * Wraps one ValueAnimator running from start to end, forwarding each animated float to
 * FrameListener.onFrame and calling onEnd only when the run ends without having been cancelled.
 * Callers set the duration and then call start; cancel stops the run early.
 */
package co.mirivik.app.talkey.views.bubble.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

/**
 * Runs a float from one value to another and hands each frame to its update listener.
 */
public class BubbleAnimator {

    /**
     * Told when the bubble has finished opening or closing.
     */
    public interface BubbleListener {
        void onOpeningComplete();

        void onClosingComplete();
    }

    /**
     * Receives each frame's value and, once, the normal end of the run.
     */
    public interface FrameListener {
        void onFrame(float value);

        void onEnd();
    }

    private final ValueAnimator animator;

    public BubbleAnimator(float start, float end, final FrameListener listener) {
        animator = ValueAnimator.ofFloat(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onFrame((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after onAnimationCancel as well, so this flag is what
            // keeps a cancelled run from reporting an end.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    listener.onEnd();
                }
            }
        });
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void start() {
        animator.start();
    }

    public void cancel() {
        animator.cancel();
    }
}
