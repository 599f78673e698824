package it.evvaria.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A horizontal row of tabs, one per page of a {@link ViewPager}, with a coloured bar under the
 * current tab that follows the pager while it is swiped.
 *
 * The tabs live in a {@link SlidingTabStrip}, which draws the bar; this view scrolls the strip so
 * that the current tab stays in sight, switches page when a tab is clicked and passes the pager's
 * page changes on to the listener set with {@link #setOnPageChangeListener}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Gives the colour of the bar under the tab at a position.
	 */
	public interface TabColorizer {

		/**
		 * @return the colour of the bar drawn under the tab at {@code position}
		 */
		int getIndicatorColor(int position);
	}

	/** Space left of the current tab when the strip is scrolled to it, in dp. */
	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_VIEW_PADDING_DIPS = 16;
	private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
	/** Bar colour until {@link #setSelectedIndicatorColors} is called. */
	private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;

	private final int titleOffset;

	private int tabViewLayoutId;
	private int tabViewTextViewId;
	private boolean distributeEvenly;

	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
	private final InternalViewPagerListener internalListener = new InternalViewPagerListener();

	private final SlidingTabStrip tabStrip;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setHorizontalScrollBarEnabled(false);
		// The strip fills the width when the tabs are fewer than the space.
		setFillViewport(true);

		titleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		tabStrip = new SlidingTabStrip(context);
		// The strip starts with no colours at all, which it cannot draw with.
		tabStrip.setSelectedIndicatorColors(DEFAULT_INDICATOR_COLOR);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Sets the colourizer of the bar under the tabs, replacing the colours set with
	 * {@link #setSelectedIndicatorColors(int...)}.
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomTabColorizer(tabColorizer);
	}

	/**
	 * Sets the colours of the bar under the tabs; tab i uses colour i modulo the number of
	 * colours. Removes any colourizer set with {@link #setCustomTabColorizer}.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		if (colors == null || colors.length == 0) {
			colors = new int[] { DEFAULT_INDICATOR_COLOR };
		}
		tabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * When true the tabs share the width equally; otherwise each tab is as wide as its content
	 * and the strip scrolls. Takes effect for the tabs made by {@link #setViewPager}.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Listener told of the pager's page changes. The pager must be given to this view through
	 * {@link #setViewPager} for it to be called.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		viewPagerPageChangeListener = listener;
	}

	/**
	 * Makes every tab from the given layout instead of a plain TextView; the page title goes into
	 * the TextView with id {@code textViewId} inside it (or into the root when it is a TextView
	 * and no such child exists).
	 *
	 * @param layoutResId layout of one tab
	 * @param textViewId  id of the TextView holding the title
	 */
	public void setTabViewIds(int layoutResId, int textViewId) {
		tabViewLayoutId = layoutResId;
		tabViewTextViewId = textViewId;
	}

	/**
	 * Binds this view to the pager and makes one tab per page, titled with the adapter's page
	 * title. Replaces the tabs made for an earlier pager.
	 */
	public void setViewPager(ViewPager viewPager) {
		tabStrip.removeAllViews();
		if (this.viewPager != null) {
			this.viewPager.removeOnPageChangeListener(internalListener);
		}
		this.viewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(internalListener);
			populateTabStrip();
		}
	}

	/**
	 * The strip holding the tab views, tab i being child i.
	 */
	public SlidingTabStrip getTabView() {
		return tabStrip;
	}

	/**
	 * The tab used when no tab layout was set: a bold, centred, upper-case title.
	 */
	private TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setAllCaps(true);
		textView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TypedValue outValue = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
				&& outValue.resourceId != 0) {
			textView.setBackgroundResource(outValue.resourceId);
		}

		int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);
		return textView;
	}

	private void populateTabStrip() {
		final PagerAdapter adapter = viewPager.getAdapter();
		if (adapter == null) {
			return;
		}
		final View.OnClickListener tabClickListener = new TabClickListener();

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;

			if (tabViewLayoutId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
				View title = tabView.findViewById(tabViewTextViewId);
				if (title instanceof TextView) {
					tabTitleView = (TextView) title;
				}
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			if (tabTitleView == null && tabView instanceof TextView) {
				tabTitleView = (TextView) tabView;
			}

			if (distributeEvenly) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
				lp.weight = 1;
				tabView.setLayoutParams(lp);
			}

			if (tabTitleView != null) {
				CharSequence title = adapter.getPageTitle(i);
				tabTitleView.setText(title);
			}
			tabView.setOnClickListener(tabClickListener);

			tabStrip.addView(tabView);
			tabView.setSelected(i == viewPager.getCurrentItem());
		}
		tabStrip.setScrollPosition(viewPager.getCurrentItem(), 0f);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (viewPager != null) {
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	/**
	 * Scrolls the strip so that the tab at {@code tabIndex}, moved {@code positionOffset} pixels
	 * towards the next one, sits {@link #titleOffset} from the left edge.
	 */
	private void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			if (tabIndex > 0 || positionOffset > 0) {
				// Leave part of the previous tab showing.
				targetScrollX -= titleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	private void markSelected(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setSelected(i == position);
		}
	}

	/**
	 * Moves the bar and the strip with the pager, then tells the caller's listener.
	 */
	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
		private int scrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int tabStripChildCount = tabStrip.getChildCount();
			if (tabStripChildCount > 0 && position >= 0 && position < tabStripChildCount) {
				tabStrip.setScrollPosition(position, positionOffset);

				View selectedTitle = tabStrip.getChildAt(position);
				int extraOffset = (selectedTitle != null)
						? (int) (positionOffset * selectedTitle.getWidth())
						: 0;
				scrollToTab(position, extraOffset);
			}

			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrolled(position, positionOffset,
						positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;

			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// A page chosen without swiping (a tab click, setCurrentItem) gets no scroll events
			// while idle, so the bar is moved here.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				tabStrip.setScrollPosition(position, 0f);
				scrollToTab(position, 0);
			}
			markSelected(position);

			if (viewPagerPageChangeListener != null) {
				viewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	/** Switches the pager to the page of the clicked tab. */
	private class TabClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			for (int i = 0; i < tabStrip.getChildCount(); i++) {
				if (v == tabStrip.getChildAt(i)) {
					viewPager.setCurrentItem(i);
					return;
				}
			}
		}
	}
}
