package com.cynodex.colopickerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * A slider over a colour gradient, with an optional second slider for the alpha (0-255).
 *
 * The colour bar is a horizontal gradient running evenly through the seed colours, left to right;
 * its position goes from 0 (first seed) to 100 (last seed). The alpha bar,
 * shown under it after {@code setShowAlphaBar(true)}, goes from 0 (transparent) to 255 (opaque)
 * and colours the reported colour's alpha byte. Each thumb is a handle as wide as the thumb height
 * and standing out by half of it above and below its bar.
 *
 * Dragging either thumb tells the {@link OnColorChangeListener}; moving the colour thumb from code
 * with {@link #setColor(int)} does not.
 */
public class ColorSeekBar extends View {

    /**
     * Told of each change made by the user on either bar.
     */
    public interface OnColorChangeListener {

        /**
         * @param colorBarPosition position of the colour thumb, 0 to 100
         * @param alphaBarPosition position of the alpha thumb, 0 to 255 (255 while the alpha bar
         *                         is hidden)
         * @param color            the colour under the colour thumb, ARGB, its alpha byte set to
         *                         the alpha position when the alpha bar is shown
         */
        void onColorChange(int colorBarPosition, int alphaBarPosition, int color);
    }

    /** The colour bar's largest position. */
    private static final int COLOR_BAR_MAX = 100;
    private static final int ALPHA_MAX = 255;

    private static final float DEFAULT_BAR_HEIGHT_DP = 10f;
    private static final float DEFAULT_THUMB_HEIGHT_DP = 20f;
    private static final float DEFAULT_WIDTH_DP = 300f;
    private static final float THUMB_BORDER_DP = 2f;

    private static final int[] DEFAULT_SEEDS = {
            0xFF000000, 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFFFFFF
    };

    private static final int TRACK_NONE = 0;
    private static final int TRACK_COLOR = 1;
    private static final int TRACK_ALPHA = 2;

    private final Paint colorBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint alphaBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint alphaBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private int[] colorSeeds = DEFAULT_SEEDS.clone();
    private float barHeight;
    private float thumbHeight;
    private boolean showAlphaBar;

    /** Colour thumb position as a fraction of the bar, 0 to 1. */
    private float colorFraction;
    private int alphaPosition = ALPHA_MAX;

    private int tracking = TRACK_NONE;
    private OnColorChangeListener onColorChangeListener;

    public ColorSeekBar(Context context) {
        this(context, null);
    }

    public ColorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        barHeight = dp(DEFAULT_BAR_HEIGHT_DP);
        thumbHeight = dp(DEFAULT_THUMB_HEIGHT_DP);

        alphaBackPaint.setColor(0xFFE0E0E0);
        thumbBorderPaint.setStyle(Paint.Style.STROKE);
        thumbBorderPaint.setStrokeWidth(dp(THUMB_BORDER_DP));
        thumbBorderPaint.setColor(Color.WHITE);
        thumbFillPaint.setStyle(Paint.Style.FILL);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Sets the height of the bars, in dp.
     */
    public void setBarHeight(float barHeightDp) {
        barHeight = Math.max(1f, dp(barHeightDp));
        requestLayout();
        invalidate();
    }

    /**
     * Sets the thumb height, in dp: the thumbs are this wide and stand out by half of it above
     * and below their bar.
     */
    public void setThumbHeight(float thumbHeightDp) {
        thumbHeight = Math.max(1f, dp(thumbHeightDp));
        updateShaders();
        requestLayout();
        invalidate();
    }

    /**
     * Sets the colours the bar runs through, left to right, evenly spaced. The thumb keeps its
     * place on the bar. An empty or null array is ignored.
     */
    public void setColorSeeds(int[] colorSeeds) {
        if (colorSeeds == null || colorSeeds.length == 0) {
            return;
        }
        this.colorSeeds = colorSeeds.clone();
        updateShaders();
        invalidate();
    }

    /**
     * Moves the colour thumb to the given colour: to the first seed equal to it (alpha ignored),
     * otherwise to the place on the bar whose colour is nearest. The alpha thumb stays.
     */
    public void setColor(int color) {
        int rgb = color & 0x00FFFFFF;
        int n = colorSeeds.length;
        for (int i = 0; i < n; i++) {
            if ((colorSeeds[i] & 0x00FFFFFF) == rgb) {
                colorFraction = n > 1 ? (float) i / (n - 1) : 0f;
                updateShaders();
                invalidate();
                return;
            }
        }
        final int steps = 1000;
        long best = Long.MAX_VALUE;
        float bestFraction = 0f;
        for (int s = 0; s <= steps; s++) {
            float f = (float) s / steps;
            int c = colorAtFraction(f);
            long dr = Color.red(c) - Color.red(color);
            long dg = Color.green(c) - Color.green(color);
            long db = Color.blue(c) - Color.blue(color);
            long d = dr * dr + dg * dg + db * db;
            if (d < best) {
                best = d;
                bestFraction = f;
            }
        }
        colorFraction = bestFraction;
        updateShaders();
        invalidate();
    }

    /**
     * Shows or hides the alpha bar under the colour bar.
     */
    public void setShowAlphaBar(boolean show) {
        showAlphaBar = show;
        requestLayout();
        invalidate();
    }

    /**
     * Sets the listener told of the user's changes; null removes it.
     */
    public void setOnColorChangeListener(OnColorChangeListener listener) {
        onColorChangeListener = listener;
    }

    // ---- geometry -------------------------------------------------------------------------

    private float handleHeight() {
        return barHeight + thumbHeight;
    }

    private float barLeft() {
        return getPaddingLeft() + thumbHeight / 2f;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - thumbHeight / 2f;
    }

    private float colorBarCenterY() {
        return getPaddingTop() + handleHeight() / 2f;
    }

    private float alphaBarCenterY() {
        // The alpha handle sits under the colour handle, with half a thumb of space between.
        return colorBarCenterY() + handleHeight() + thumbHeight / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) dp(DEFAULT_WIDTH_DP), widthMeasureSpec);
        float content = handleHeight();
        if (showAlphaBar) {
            content += thumbHeight / 2f + handleHeight();
        }
        int height = resolveSize((int) Math.ceil(content) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShaders();
    }

    private void updateShaders() {
        float left = barLeft();
        float right = Math.max(left + 1f, barRight());
        int[] stops = colorSeeds.length == 1 ? new int[] { colorSeeds[0], colorSeeds[0] } : colorSeeds;
        colorBarPaint.setShader(new LinearGradient(left, 0, right, 0, stops, null, Shader.TileMode.CLAMP));
        int rgb = colorAtFraction(colorFraction) & 0x00FFFFFF;
        alphaBarPaint.setShader(new LinearGradient(left, 0, right, 0, rgb, 0xFF000000 | rgb, Shader.TileMode.CLAMP));
    }

    // ---- drawing --------------------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = barLeft();
        float right = barRight();
        if (right <= left) {
            return;
        }
        float corner = barHeight / 2f;
        int color = colorAtFraction(colorFraction);

        float cy = colorBarCenterY();
        rect.set(left, cy - barHeight / 2f, right, cy + barHeight / 2f);
        canvas.drawRoundRect(rect, corner, corner, colorBarPaint);
        drawThumb(canvas, left + colorFraction * (right - left), cy, color);

        if (showAlphaBar) {
            float ay = alphaBarCenterY();
            rect.set(left, ay - barHeight / 2f, right, ay + barHeight / 2f);
            canvas.drawRoundRect(rect, corner, corner, alphaBackPaint);
            canvas.drawRoundRect(rect, corner, corner, alphaBarPaint);
            float x = left + (alphaPosition / (float) ALPHA_MAX) * (right - left);
            drawThumb(canvas, x, ay, (alphaPosition << 24) | (color & 0x00FFFFFF));
        }
    }

    private void drawThumb(Canvas canvas, float x, float cy, int fill) {
        float halfWidth = thumbHeight / 2f;
        float halfHeight = handleHeight() / 2f;
        rect.set(x - halfWidth, cy - halfHeight, x + halfWidth, cy + halfHeight);
        float corner = halfWidth;
        thumbFillPaint.setColor(0xFFE0E0E0);
        canvas.drawRoundRect(rect, corner, corner, thumbFillPaint);
        thumbFillPaint.setColor(fill);
        canvas.drawRoundRect(rect, corner, corner, thumbFillPaint);
        thumbBorderPaint.setColor(0x80000000);
        canvas.drawRoundRect(rect, corner, corner, thumbBorderPaint);
        float inset = thumbBorderPaint.getStrokeWidth();
        rect.inset(inset, inset);
        thumbBorderPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(rect, Math.max(0f, corner - inset), Math.max(0f, corner - inset), thumbBorderPaint);
    }

    // ---- touch ----------------------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = TRACK_COLOR;
                if (showAlphaBar && Math.abs(y - alphaBarCenterY()) < Math.abs(y - colorBarCenterY())) {
                    tracking = TRACK_ALPHA;
                }
                disallowParentIntercept(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(x);
                tracking = TRACK_NONE;
                disallowParentIntercept(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = TRACK_NONE;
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

    /** Moves the tracked thumb under x and tells the listener when its position changed. */
    private void moveThumb(float x) {
        float left = barLeft();
        float right = barRight();
        if (right <= left || tracking == TRACK_NONE) {
            return;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - left) / (right - left)));
        boolean changed;
        if (tracking == TRACK_COLOR) {
            changed = fraction != colorFraction;
            colorFraction = fraction;
        } else {
            int alpha = Math.round(fraction * ALPHA_MAX);
            changed = alpha != alphaPosition;
            alphaPosition = alpha;
        }
        if (changed) {
            if (tracking == TRACK_COLOR) {
                // The alpha gradient follows the colour under the colour thumb.
                updateShaders();
            }
            invalidate();
            if (onColorChangeListener != null) {
                onColorChangeListener.onColorChange(Math.round(colorFraction * COLOR_BAR_MAX),
                        showAlphaBar ? alphaPosition : ALPHA_MAX, reportedColor());
            }
        }
    }

    private int reportedColor() {
        int color = colorAtFraction(colorFraction);
        if (showAlphaBar) {
            color = (alphaPosition << 24) | (color & 0x00FFFFFF);
        }
        return color;
    }

    /** The gradient's colour at a fraction of the bar, channels interpolated between seeds. */
    private int colorAtFraction(float fraction) {
        int n = colorSeeds.length;
        if (n == 1) {
            return colorSeeds[0];
        }
        float position = Math.max(0f, Math.min(1f, fraction)) * (n - 1);
        int i = (int) Math.floor(position);
        if (i >= n - 1) {
            return colorSeeds[n - 1];
        }
        float t = position - i;
        int a = colorSeeds[i];
        int b = colorSeeds[i + 1];
        return Color.argb(
                Math.round(Color.alpha(a) + (Color.alpha(b) - Color.alpha(a)) * t),
                Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * t),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * t),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t));
    }
}
