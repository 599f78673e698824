// Stand-in for the Wear support library DotsPageIndicator: keeps its pager and spacing, draws nothing.
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DotsPageIndicator extends View {

    private GridViewPager pager;
    private int dotSpacing;

    public DotsPageIndicator(Context context) {
        super(context);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only keeps the pager, whereas the library's indicator also listens to its page changes.
     */
    public void setPager(GridViewPager pager) {
        this.pager = pager;
    }

    public void setDotSpacing(int spacing) {
        dotSpacing = spacing;
    }
}
