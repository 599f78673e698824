// Stand-in for the Wear support library GridViewPager: a ViewGroup that keeps its adapter and settings, shows no pages.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class GridViewPager extends ViewGroup {

    private GridPagerAdapter adapter;
    private int offscreenPageCount = 1;

    public GridViewPager(Context context) {
        super(context);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(GridPagerAdapter adapter) {
        this.adapter = adapter;
    }

    public void setOffscreenPageCount(int limit) {
        offscreenPageCount = limit;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
