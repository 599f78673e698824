/*
 * Places and animates a filled circle that grows out of a tour target to surround both the target
 * and a prompt shape. layout picks an anchor point and a distance from the target and shape
 * geometry. animate moves the circle centre from the target centre toward that anchor and sets the
 * radius as a fraction of that distance. draw and contains read the centre and radius that animate
 * leaves. setColor records the colour's alpha so animate can fade from it, and layout must run
 * before animate for anchor and distance to mean anything.
 */
package app.ui.callout;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import app.ui.guide.tour.prompt.CircleMath;
import app.ui.guide.tour.prompt.Indicator;
import app.ui.guide.tour.prompt.Shape;
import app.ui.guide.tour.prompt.Target;

public class CalloutPointer extends Indicator {
    final Paint paint = new Paint();
    float distance;
    float radius;
    /**
     * Base alpha from setColor; animate multiplies it, so the fade never exceeds the colour's own
     * opacity.
     */
    int alpha;

    final PointF center;
    final PointF anchor;

    public CalloutPointer() {
        paint.setAntiAlias(true);
        center = new PointF();
        anchor = new PointF();
    }

    @Override
    public void setColor(int color) {
        paint.setColor(color);
        alpha = Color.alpha(color);
        paint.setAlpha(alpha);
    }

    @Override
    public void draw(Canvas c) {
        c.drawCircle(center.x, center.y, radius, paint);
    }

    @Override
    public void layout(Target target, boolean anchorTop, Rect viewBounds) {
        float anchorX;
        float anchorY;

        Shape shape = target.getShape();
        RectF targetBounds = target.getTargetArea().getBounds();
        float targetCenterX = targetBounds.centerX();
        float targetCenterY = targetBounds.centerY();
        float targetRadius = target.getTargetRadius();
        RectF shapeBounds = shape.getBounds();
        float shapeRadius = target.getShapeRadius();
        double dy, dx;

        RectF region = new RectF(viewBounds);
        // 88 density-independent pixels in screen pixels; at density 2 each edge of the view
        // bounds moves in by 176 px.
        float inset = target.getHost().getResources().getDisplayMetrics().density * 88.0F;
        region.inset(inset, inset);
        // A target outside the inset region on both axes gets a circle centred on the target
        if (targetCenterX <= region.left || targetCenterX >= region.right) {
            if (targetCenterY <= region.top || targetCenterY >= region.bottom) {
                anchor.set(targetCenterX, targetCenterY);
                // Horizontal reach from the target centre to the shape's far side, padded by
                // shapeRadius; with dx 30 and dy 40 the hypotenuse below makes distance 50.
                dx = Math.abs((shapeBounds.left < targetBounds.left ? shapeBounds.left - shapeRadius : shapeBounds.right + shapeRadius)
                        - targetCenterX);
                dy = targetBounds.height() / 2 + targetRadius + shapeBounds.height();

                dx = Math.pow(dx, 2);
                dy = Math.pow(dy, 2);
                dy = Math.sqrt(dx + dy);
                distance = (float) dy;
                center.set(anchor);
                return;
            }
        }

        // True when the shape sits above the target, which picks which target edge and which shape
        // edge the circle passes through.
        boolean top = shapeBounds.top < targetBounds.top;

        anchorX = shapeBounds.left - shapeRadius;
        float anchorY2;
        if (top) {
            anchorY = targetBounds.bottom + shapeRadius;
            anchorY2 = shapeBounds.top;
        } else {
            anchorY = targetBounds.top - (targetRadius + shapeRadius);
            anchorY2 = shapeBounds.bottom;
        }
        float anchorX2 = shape.getBounds().right + shapeRadius;

        float targetLeft = targetBounds.left - targetRadius;
        float targetRight = targetBounds.right + targetRadius;
        // Each flag tells whether a padded shape edge falls strictly inside the target's padded
        // horizontal span; only the first matching edge is adjusted.
        boolean firstIsAround = anchorX > targetLeft && anchorX < targetRight;
        boolean lastIsAround = anchorX2 > targetLeft && anchorX2 < targetRight;
        if (firstIsAround) {
            if (top) {
                targetCenterX = targetBounds.left - targetRadius;
            } else {
                anchorX -= targetBounds.width() / 2 - targetRadius;
            }
        } else if (lastIsAround) {
            if (top) {
                targetCenterX = targetBounds.right + targetRadius;
            } else {
                anchorX2 += targetBounds.width() / 2 + targetRadius;
            }
        }

        // Centre of the circle through (targetCenterX, anchorY), (anchorX, anchorY2) and (anchorX2, anchorY2)
        double secondPointSquared = Math.pow(anchorX, 2) + Math.pow(anchorY2, 2);
        // dx and dy are halved differences of squared distances, the right-hand sides of the two
        // linear equations for the centre; inverseDet is the reciprocal of their determinant, used
        // by Cramer's rule on the next line.
        dx = (Math.pow(targetCenterX, 2) + Math.pow(anchorY, 2) - secondPointSquared) / 2;
        dy = (secondPointSquared - Math.pow(anchorX2, 2) - Math.pow(anchorY2, 2)) / 2;
        float deltaX12 = targetCenterX - anchorX;
        float deltaY23 = anchorY2 - anchorY2;
        float deltaX23 = anchorX - anchorX2;
        float deltaY12 = anchorY - anchorY2;
        double inverseDet = 1.0 / (deltaX12 * deltaY23 - deltaX23 * deltaY12);
        anchor.set((float) ((deltaY23 * dx - deltaY12 * dy) * inverseDet), (float) ((dy * deltaX12 - dx * deltaX23) * inverseDet));
        // The radius is the distance from the centre to the left shape point (anchorX, anchorY2).
        dy = Math.pow(anchorX - anchor.x, 2) + Math.pow(anchorY2 - anchor.y, 2);
        dy = Math.sqrt(dy);
        distance = (float) dy;
        center.set(anchor);
    }

    @Override
    public boolean contains(float x, float y) {
        return CircleMath.containsPoint(x, y, center, radius);
    }

    @Override
    public void animate(Target target, float scale, float alphaScale) {
        RectF targetBounds = target.getTargetArea().getBounds();
        float targetCenterX = targetBounds.centerX();
        float targetCenterY = targetBounds.centerY();
        // At scale 1 the radius equals distance and the centre reaches anchor; at scale 0.5 both
        // are halfway, measured from the target centre.
        radius = scale * distance;
        paint.setAlpha((int) (alpha * alphaScale));
        center.set(targetCenterX + (anchor.x - targetCenterX) * scale, targetCenterY + (anchor.y - targetCenterY) * scale);
    }

}
