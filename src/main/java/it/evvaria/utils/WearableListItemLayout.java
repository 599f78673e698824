/*
 * A list row that animates its icon and label as it moves to or away from the centre of a
 * WearableListView. At the centre, both views go to full size and full opacity; away from it, they
 * go to 80% size and 60% opacity. The two views are looked up once after inflation, so both
 * callbacks need a layout containing the circle and name ids. Colours and a faded alpha are read
 * from resources while the row is being constructed.
 */
package it.evvaria.utils;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.evvaria.activity.R;

public class WearableListItemLayout extends LinearLayout
        implements WearableListView.OnCenterProximityListener {
    private ImageView circleImage;
    private TextView nameLabel;

    /**
     * The integer resource is read as a percentage. For example, a value of 40 becomes 40 / 100f =
     * 0.4.
     */
    private final float fadedAlpha =
            getResources().getInteger(R.integer.action_text_faded_alpha) / 100f;
    private final int grayColor =
            getResources().getColor(R.color.wl_gray);
    private final int blueColor =
            getResources().getColor(R.color.wl_blue);

    public WearableListItemLayout(Context context) {
        this(context, null);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onCenterPosition( boolean selected ) {
        // The selected flag is not used; every centred row gets the same animation.
        circleImage.animate().scaleX(1f).scaleY(1f).alpha(1f);
        nameLabel.animate().scaleX(1f).scaleY(1f).alpha(1f);
    }

    @Override
    public void onNonCenterPosition( boolean selected ) {
        // Off-centre rows use these fixed values rather than the fadedAlpha field.
        circleImage.animate().scaleX(0.80f).scaleY(0.80f).alpha(0.6f);
        nameLabel.animate().scaleX(0.80f).scaleY(0.80f).alpha(0.6f);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups happen after the children exist. The centre callbacks rely on both fields
        // being set here.
        circleImage = (ImageView) findViewById(R.id.circle);
        nameLabel = (TextView) findViewById(R.id.name);
    }
}
