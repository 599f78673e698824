/*
 * Draws a tour target's dot as a circle with an optional ripple ring around it. place or
 * placeInView fixes the centre and the hit bounds from baseRadius. fade sets the main circle's
 * radius and alpha, and scale sets the ripple's radius and alpha. draw uses the ripple values only
 * while rippleEnabled is set.
 */
package app.ui.dot;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import app.ui.guide.tour.prompt.CircleMath;
import app.ui.guide.tour.prompt.DotIndicator;
import app.ui.guide.tour.prompt.Target;

public class FadeDot extends DotIndicator {

    final Paint paint;
    final PointF center;
    final RectF bounds;
    float baseRadius;
    float scaledRadius;
    float radius;
    int alpha;
    int baseAlpha;

    public FadeDot() {
        paint = new Paint();
        paint.setAntiAlias(true);
        center = new PointF();
        bounds = new RectF();
    }

    @Override
    public RectF getBounds() {
        return bounds;
    }

    public FadeDot setBaseRadius(float baseRadius) {
        this.baseRadius = baseRadius;
        return this;
    }

    @Override
    public void draw(Canvas c) {
        if (rippleEnabled) {
            int fadeAlpha = paint.getAlpha();
            paint.setAlpha(alpha);
            c.drawCircle(center.x, center.y, scaledRadius, paint);
            // Restoring the alpha keeps the ripple's alpha from carrying over to the main circle
            // drawn next.
            paint.setAlpha(fadeAlpha);
        }
        c.drawCircle(center.x, center.y, radius, paint);
    }

    @Override
    public void place(Target target, float x, float y) {
        center.x = x;
        center.y = y;
        // Bounds use baseRadius, so they stay the same while fade or scale change the drawn radii.
        bounds.left = x - baseRadius;
        bounds.top = y - baseRadius;
        bounds.right = x + baseRadius;
        bounds.bottom = y + baseRadius;
    }

    @Override
    public void placeInView(Target target, View v, int[] location) {
        int[] tmp = new int[2];
        v.getLocationInWindow(tmp);
        // Window coordinates minus location give a position relative to that origin; a 40x20 view
        // at (100,200) with location (0,50) is centred at (120,160).
        tmp[0] = tmp[0] - location[0];
        tmp[1] = tmp[1] - location[1];
        int x = tmp[0] + v.getWidth() / 2;
        int y = tmp[1] + v.getHeight() / 2;
        place(target, x, y);
    }

    @Override
    public boolean contains(float x, float y) {
        // Uses the faded radius, which stays 0 until fade has run.
        return CircleMath.containsPoint(x, y, center, radius);
    }

    @Override
    public void scale(float scaleActive, float alphaActive) {
        scaledRadius = baseRadius * scaleActive;
        alpha = (int) (rippleAlpha * alphaActive);
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
        baseAlpha = Color.alpha(color);
        paint.setAlpha(baseAlpha);
    }

    @Override
    public void fade(Target target, float scale, float alphaScale) {
        paint.setAlpha((int) (baseAlpha * alphaScale));
        radius = baseRadius * scale;
    }
}
