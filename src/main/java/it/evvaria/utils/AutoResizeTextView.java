package it.evvaria.utils;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits its box.
 *
 * The size set with {@code setTextSize} (or the XML {@code textSize}) is the largest size used;
 * whenever the text or the view's size changes the largest size, not below the minimum set with
 * {@link #setMinTextSize(float)}, at which the text fits is picked. Fitting means: no more lines
 * than the max lines, for single-line text no wider than the space inside the padding, and, unless
 * the height is wrap_content, no taller than the space inside the padding.
 */
public class AutoResizeTextView extends TextView {

    /** Default smallest size, in scaled pixels. */
    private static final float DEFAULT_MIN_TEXT_SIZE_SP = 8f;

    /** Sizes are tried down to this precision, in pixels. */
    private static final float PRECISION_PX = 0.5f;

    /** The text size asked for by the user of this view, in pixels: the largest size used. */
    private float maxTextSizePx;

    /** The smallest size the text may shrink to, in pixels. */
    private float minTextSizePx;

    private int maxLinesValue = Integer.MAX_VALUE;
    private boolean singleLineValue;

    private boolean needsResize = true;
    private boolean resizing;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxTextSizePx = getTextSize();
        minTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                DEFAULT_MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        if (getMaxLines() > 0) {
            maxLinesValue = getMaxLines();
        }
    }

    /**
     * Sets the smallest size the text may shrink to, in scaled pixels (like
     * {@link #setTextSize(float)}).
     */
    public void setMinTextSize(float minTextSize) {
        minTextSizePx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minTextSize,
                getResources().getDisplayMetrics());
        requestResize();
    }

    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!resizing) {
            maxTextSizePx = getTextSize();
            requestResize();
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        maxLinesValue = maxLines;
        requestResize();
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        maxLinesValue = lines;
        requestResize();
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        singleLineValue = singleLine;
        if (singleLine) {
            maxLinesValue = 1;
        } else if (maxLinesValue == 1) {
            maxLinesValue = Integer.MAX_VALUE;
        }
        requestResize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        requestResize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        requestResize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsResize) {
            int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
            // A wrap_content height follows the text, so it is no limit; only the lines are.
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params == null || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = 0;
            }
            resizeText(width, height);
        }
    }

    private void requestResize() {
        // Called from the super constructor too, before the fields are set up.
        needsResize = true;
        if (!resizing) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Picks the largest size between the minimum and the maximum at which the text fits the
     * given space, and applies it.
     */
    private void resizeText(int width, int height) {
        needsResize = false;
        CharSequence text = getText();
        if (width <= 0 || text == null || text.length() == 0 || maxTextSizePx <= 0) {
            applySize(maxTextSizePx);
            return;
        }
        float high = maxTextSizePx;
        float low = Math.min(minTextSizePx, maxTextSizePx);
        float size;
        if (fits(text, high, width, height)) {
            size = high;
        } else {
            // Binary search for the largest size that still fits.
            while (high - low > PRECISION_PX) {
                float mid = (low + high) / 2f;
                if (fits(text, mid, width, height)) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            size = low;
        }
        applySize(size);
    }

    private void applySize(float sizePx) {
        if (sizePx > 0 && Math.abs(getTextSize() - sizePx) >= 0.01f) {
            resizing = true;
            try {
                super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
            } finally {
                resizing = false;
            }
        }
    }

    private boolean fits(CharSequence text, float sizePx, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(sizePx);
        if (singleLineValue) {
            if (paint.measureText(text, 0, text.length()) > width) {
                return false;
            }
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (maxLinesValue > 0 && maxLinesValue != Integer.MAX_VALUE
                && layout.getLineCount() > maxLinesValue) {
            return false;
        }
        int lines = singleLineValue ? 1 : layout.getLineCount();
        int textHeight = layout.getLineTop(Math.min(lines, layout.getLineCount()));
        return height <= 0 || textHeight <= height;
    }
}
