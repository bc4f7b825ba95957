/*
 * Stand-in for the wearable support library's DelayedConfirmationView: an image inside a circle
 * whose ring fills while a timer of setTotalTimeMs runs. When it runs out the listener hears
 * onTimerFinished; a tap on the view while it runs gives onTimerSelected. start() starts the
 * timer.
 */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Extends ImageView, where the library's class extends CircledImageView, so of that class's
 * setters only setCircleColor exists here; others, such as setCircleRadius, are missing.
 */
public class DelayedConfirmationView extends ImageView {
    private static final long FRAME_MS = 33;

    public interface DelayedConfirmationListener {
        void onTimerFinished(View view);
        void onTimerSelected(View view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private DelayedConfirmationListener listener;
    private long totalTimeMs;
    private long startTime = -1;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (startTime < 0) {
                return;
            }
            invalidate();
            if (SystemClock.uptimeMillis() - startTime >= totalTimeMs) {
                startTime = -1;
                if (listener != null) {
                    listener.onTimerFinished(DelayedConfirmationView.this);
                }
            } else {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    /**
     * Only the inflation constructor exists here; the library's view can also be built from a
     * Context alone.
     */
    public DelayedConfirmationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setColor(Color.GRAY);
        circlePaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.WHITE);
        progressPaint.setStyle(Paint.Style.STROKE);
        float stroke = 4 * context.getResources().getDisplayMetrics().density;
        circlePaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        setScaleType(ScaleType.CENTER);
    }

    public void setListener(DelayedConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTotalTimeMs(long totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void start() {
        startTime = SystemClock.uptimeMillis();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, FRAME_MS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return true;
    }

    /** A tap while the timer runs selects it. */
    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (startTime >= 0 && listener != null) {
            listener.onTimerSelected(this);
            return true;
        }
        return handled;
    }

    @Override
    protected void onDetachedFromWindow() {
        startTime = -1;
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = circlePaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * inset;
        bounds.set((getWidth() - size) / 2, (getHeight() - size) / 2,
                (getWidth() + size) / 2, (getHeight() + size) / 2);
        canvas.drawOval(bounds, circlePaint);
        if (startTime >= 0 && totalTimeMs > 0) {
            float done = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) totalTimeMs);
            canvas.drawArc(bounds, -90, 360 * done, false, progressPaint);
        }
        super.onDraw(canvas);
    }
}
