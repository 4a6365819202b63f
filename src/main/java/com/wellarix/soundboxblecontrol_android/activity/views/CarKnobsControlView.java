package com.wellarix.soundboxblecontrol_android.activity.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * Rotary knob. The value range min..max is spread over a 270 degree sweep (from -135 degrees,
 * bottom left, to +135 degrees, bottom right, 0 being straight up). Turning it with a finger reports
 * onValueChanging for every new value and onValueChanged once on release.
 */
public class CarKnobsControlView extends View {

    private static final float SWEEP = 270f;
    private static final float START = -135f;

    public interface OnValueChangeListener {
        void onValueChanging(int value);

        void onValueChanged(int value);
    }

    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int min = 0;
    private int max = 100;
    private int value = 0;
    private int angleRate = 1;
    /** Pointer angle in degrees from straight up, START .. START + SWEEP. */
    private float angle = START;
    private float lastTouchAngle;
    private OnValueChangeListener listener;

    public CarKnobsControlView(Context context) {
        this(context, null);
    }

    public CarKnobsControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarKnobsControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        facePaint.setColor(Color.parseColor("#2b2b2b"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.parseColor("#555555"));
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(4 * density);
        valuePaint.setStrokeCap(Paint.Cap.ROUND);
        valuePaint.setColor(Color.parseColor("#0099b9"));
        pointerPaint.setStrokeWidth(3 * density);
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        pointerPaint.setColor(Color.WHITE);
    }

    /** Degrees the knob turns per degree the finger turns around its centre. */
    public void setAngleRate(int angleRate) {
        this.angleRate = angleRate;
    }

    /**
     * Sets the range and the value (clamped into it); notify reports the value through
     * onValueChanged.
     */
    public void setRange(int min, int max, int initial, boolean notify) {
        this.min = Math.min(min, max);
        this.max = Math.max(min, max);
        setValue(initial, notify);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value, boolean notify) {
        this.value = Math.max(min, Math.min(max, value));
        angle = angleOf(this.value);
        invalidate();
        if (notify && listener != null) {
            listener.onValueChanged(this.value);
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    private float angleOf(int v) {
        return max == min ? START : START + SWEEP * (v - min) / (max - min);
    }

    private int valueOf(float a) {
        return min + Math.round((a - START) / SWEEP * (max - min));
    }

    /** Angle of the touch point around the centre, in degrees from straight up, clockwise. */
    private float touchAngle(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        return (float) Math.toDegrees(Math.atan2(dx, -dy));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                lastTouchAngle = touchAngle(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float current = touchAngle(event);
                float delta = current - lastTouchAngle;
                if (delta > 180f) {
                    delta -= 360f;
                } else if (delta < -180f) {
                    delta += 360f;
                }
                lastTouchAngle = current;
                angle = Math.max(START, Math.min(START + SWEEP, angle + delta * angleRate));
                int newValue = valueOf(angle);
                invalidate();
                if (newValue != value) {
                    value = newValue;
                    if (listener != null) {
                        listener.onValueChanging(value);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                angle = angleOf(value);
                invalidate();
                if (listener != null) {
                    listener.onValueChanged(value);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float ring = size / 2f - trackPaint.getStrokeWidth();
        float face = ring - 2 * trackPaint.getStrokeWidth();

        arcBounds.set(cx - ring, cy - ring, cx + ring, cy + ring);
        // Canvas arcs start at 3 o'clock; START (bottom left) is 135 degrees from there.
        canvas.drawArc(arcBounds, START - 90f, SWEEP, false, trackPaint);
        canvas.drawArc(arcBounds, START - 90f, angle - START, false, valuePaint);
        canvas.drawCircle(cx, cy, face, facePaint);

        double rad = Math.toRadians(angle);
        float inner = face * 0.35f;
        float outer = face * 0.85f;
        canvas.drawLine(cx + (float) Math.sin(rad) * inner, cy - (float) Math.cos(rad) * inner,
                cx + (float) Math.sin(rad) * outer, cy - (float) Math.cos(rad) * outer, pointerPaint);
    }
}
