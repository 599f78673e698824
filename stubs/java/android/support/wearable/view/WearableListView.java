// Stand-in for the Wear support library WearableListView: a RecyclerView; only the row callback interface is used.
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class WearableListView extends RecyclerView {

    /** Rows implementing this hear when they come to or leave the centre of the list. */
    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public WearableListView(Context context) {
        super(context);
    }

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WearableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
