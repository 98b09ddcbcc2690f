package pellera.skiapp.activities;

import android.support.v4.view.ViewPager;

/**
 * Page change listener informs tab bar as page changes.
 */
final class SegmentPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	private SegmentSwipeActivity activity;

	SegmentPageChangeListener(SegmentSwipeActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onPageSelected(int position) {
		activity.actionBar.setSelectedNavigationItem(position);
	}
}
