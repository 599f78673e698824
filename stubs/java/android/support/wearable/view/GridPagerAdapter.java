// Stand-in for the Wear support library GridPagerAdapter: rows and columns of pages.
package android.support.wearable.view;

public abstract class GridPagerAdapter {

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);
}
