package it.evvaria.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A gauge: an open arc of 270 degrees, gap at the bottom, filled clockwise from its lower-left
 * end in proportion to progress / max, with the progress value written in its middle.
 *
 * Progress is a float (readings such as 2345.67 are shown with up to two decimals) and is kept
 * between 0 and the maximum; the maximum is an int, 100 until set.
 */
public class ArcProgress extends View {

    private static final float ARC_ANGLE = 270f;
    /** The arc starts at the lower left: 90 (bottom) + half of the 90 degree gap. */
    private static final float START_ANGLE = 90f + (360f - ARC_ANGLE) / 2f;

    private static final int DEFAULT_MAX = 100;
    private static final int FINISHED_COLOR = 0xFF1E88E5;
    private static final int UNFINISHED_COLOR = 0xFFDDDDDD;
    private static final int TEXT_COLOR = 0xFF1E88E5;
    private static final float STROKE_WIDTH_DP = 8f;
    private static final float DEFAULT_SIZE_DP = 120f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float strokeWidth;

    private int max = DEFAULT_MAX;
    private float progress;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        strokeWidth = dp(STROKE_WIDTH_DP);

        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(strokeWidth);

        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public int getMax() {
        return max;
    }

    /**
     * Sets the value of a full arc. Values of 0 or less are ignored; the progress is cut down to
     * the new maximum when above it.
     */
    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            if (progress > max) {
                progress = max;
            }
            invalidate();
        }
    }

    /**
     * Sets the value shown, kept between 0 and the maximum.
     */
    public void setProgress(float progress) {
        if (Float.isNaN(progress) || progress < 0f) progress = 0f;
        if (progress > max) progress = max;
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) dp(DEFAULT_SIZE_DP);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height) - strokeWidth;
        if (diameter <= 0) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        arcBounds.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);

        float sweep = max > 0 ? ARC_ANGLE * (progress / max) : 0f;

        arcPaint.setColor(UNFINISHED_COLOR);
        canvas.drawArc(arcBounds, START_ANGLE, ARC_ANGLE, false, arcPaint);
        if (sweep > 0f) {
            arcPaint.setColor(FINISHED_COLOR);
            canvas.drawArc(arcBounds, START_ANGLE, sweep, false, arcPaint);
        }

        String text = formatProgress();
        // Fit the value inside the arc: at most 60% of its width.
        float textSize = diameter / 4f;
        textPaint.setTextSize(textSize);
        float textWidth = textPaint.measureText(text);
        float maxTextWidth = diameter * 0.6f;
        if (textWidth > maxTextWidth && textWidth > 0) {
            textPaint.setTextSize(textSize * maxTextWidth / textWidth);
        }
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }

    /** The progress with at most two decimals and no trailing zeros, e.g. 2345.67 or 12. */
    private String formatProgress() {
        BigDecimal value = new BigDecimal(Float.toString(progress)).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        if (value.scale() < 0) {
            value = value.setScale(0);
        }
        return value.toPlainString();
    }
}
