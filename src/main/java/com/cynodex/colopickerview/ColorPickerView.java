package com.cynodex.colopickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A colour wheel: hue goes round the circle (red at the right, then yellow, green, cyan, blue and
 * magenta clockwise) and saturation grows from white at the centre to the pure hue at the rim,
 * always at full brightness.
 *
 * Touching or dragging on the wheel moves a ring to the finger (kept inside the wheel) and tells
 * the {@link ColorListener} the opaque colour under it.
 */
public class ColorPickerView extends View {

    private static final float DEFAULT_SIZE_DP = 250f;
    private static final float SELECTOR_RADIUS_DP = 10f;
    private static final float SELECTOR_STROKE_DP = 3f;

    /** Hue stops of the sweep, every 60 degrees, closing back on red. */
    private static final int[] HUE_STOPS = {
            0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };

    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Thin dark line round the white selector ring, so it shows on the white centre too. */
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float selectorRadius;

    private float centerX;
    private float centerY;
    private float radius;

    /** Selected point relative to the centre, as a fraction of the radius; NaN when none. */
    private float selectedDx = Float.NaN;
    private float selectedDy = Float.NaN;
    private int selectedColor = Color.WHITE;

    private ColorListener colorListener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        selectorRadius = dp(SELECTOR_RADIUS_DP);

        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(dp(SELECTOR_STROKE_DP));
        selectorPaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(dp(1));
        outlinePaint.setColor(0x80000000);
        selectorFillPaint.setStyle(Paint.Style.FILL);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sets the listener told of every colour picked by touch; null removes it.
     */
    public void setColorListener(ColorListener colorListener) {
        this.colorListener = colorListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) dp(DEFAULT_SIZE_DP);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        // Square when one side is free to follow the other.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            height = Math.min(height, width);
        }
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            width = Math.min(width, height);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float contentWidth = w - getPaddingLeft() - getPaddingRight();
        float contentHeight = h - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + contentWidth / 2f;
        centerY = getPaddingTop() + contentHeight / 2f;
        // Leave room for the selector ring at the rim.
        radius = Math.max(0f, Math.min(contentWidth, contentHeight) / 2f - selectorRadius);

        if (radius > 0f) {
            huePaint.setShader(new SweepGradient(centerX, centerY, HUE_STOPS, null));
            saturationPaint.setShader(new RadialGradient(centerX, centerY, radius,
                    0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (radius <= 0f) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, huePaint);
        canvas.drawCircle(centerX, centerY, radius, saturationPaint);

        if (!Float.isNaN(selectedDx)) {
            float x = centerX + selectedDx * radius;
            float y = centerY + selectedDy * radius;
            selectorFillPaint.setColor(selectedColor);
            canvas.drawCircle(x, y, selectorRadius, selectorFillPaint);
            canvas.drawCircle(x, y, selectorRadius, selectorPaint);
            canvas.drawCircle(x, y, selectorRadius + selectorPaint.getStrokeWidth() / 2f, outlinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || radius <= 0f) {
            return false;
        }
        float dx = event.getX() - centerX;
        float dy = event.getY() - centerY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch starting on the wheel (or its selector margin) picks; others are
                // left to the parent, e.g. a pager being swiped.
                if (Math.hypot(dx, dy) > radius + selectorRadius) {
                    return false;
                }
                disallowParentIntercept(true);
                pick(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                pick(dx, dy);
                return true;
            case MotionEvent.ACTION_UP:
                pick(dx, dy);
                disallowParentIntercept(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                disallowParentIntercept(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Selects the point at (dx, dy) from the centre, pulled in to the rim when outside, and tells
     * the listener its colour.
     */
    private void pick(float dx, float dy) {
        float distance = (float) Math.hypot(dx, dy);
        if (distance > radius) {
            dx = dx * radius / distance;
            dy = dy * radius / distance;
            distance = radius;
        }
        selectedDx = dx / radius;
        selectedDy = dy / radius;
        selectedColor = colorAt(dx, dy, distance);
        invalidate();

        if (colorListener != null) {
            colorListener.onColorSelected(selectedColor, false);
        }
    }

    /**
     * The colour drawn at (dx, dy) from the centre: hue from the clockwise angle from the right,
     * saturation from the distance, full brightness.
     */
    private int colorAt(float dx, float dy, float distance) {
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        if (hue < 0f) {
            hue += 360f;
        }
        if (hue >= 360f) {
            hue = 0f;
        }
        float saturation = radius > 0f ? Math.min(1f, distance / radius) : 0f;
        return Color.HSVToColor(new float[] { hue, saturation, 1f });
    }
}
