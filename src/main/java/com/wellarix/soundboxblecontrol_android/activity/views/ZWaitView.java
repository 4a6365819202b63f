package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small view that shows a scan is running: between startWaiting and stopWaiting an arc turns
 * around its centre (one turn a second); otherwise only a faint ring is drawn.
 */
public class ZWaitView extends View {

    private static final long TURN_MS = 1000;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean waiting = false;
    private long startTime;

    public ZWaitView(Context context) {
        this(context, null);
    }

    public ZWaitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZWaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.parseColor("#330099b9"));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(Color.parseColor("#0099b9"));
    }

    public void startWaiting() {
        if (!waiting) {
            waiting = true;
            startTime = SystemClock.uptimeMillis();
        }
        postInvalidateOnAnimation();
    }

    public void stopWaiting() {
        waiting = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        bounds.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.drawOval(bounds, ringPaint);
        if (waiting) {
            long elapsed = (SystemClock.uptimeMillis() - startTime) % TURN_MS;
            canvas.drawArc(bounds, 360f * elapsed / TURN_MS - 90f, 90f, false, arcPaint);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        waiting = false;
        super.onDetachedFromWindow();
    }
}
