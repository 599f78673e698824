// Stand-in for the Wear support library GridViewPager: a ViewGroup that shows its adapter's current page (the
// first, row 0 column 0: it takes no swipes) and keeps its settings.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Unlike the Wear GridViewPager, which swipes across rows and columns, this stub only adds
 * fragment (0, 0), needs a FragmentGridPagerAdapter and ignores the offscreen count.
 */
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
        FragmentGridPagerAdapter pages = (FragmentGridPagerAdapter) adapter;
        pages.fragmentManager.beginTransaction().add(getId(), pages.getFragment(0, 0)).commit();
    }

    public void setOffscreenPageCount(int limit) {
        offscreenPageCount = limit;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
