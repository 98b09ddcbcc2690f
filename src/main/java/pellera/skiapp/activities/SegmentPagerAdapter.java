/*
 * Supplies the tab pages of the segment detail screen. The page count and titles come from the
 * segment_tab_names string array. The first three positions return the note, overview and details
 * fragments that the activity already holds.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import pellera.skiapp.lite.R;

/**
 * Pager adapter for segment detail tabs.
 */
public final class SegmentPagerAdapter extends FragmentPagerAdapter {

	private String[] tabTitles;
	private SegmentSwipeActivity activity;

	public SegmentPagerAdapter(SegmentSwipeActivity activity, FragmentManager fm, Activity context) {
		super(fm);
		this.activity = activity;
		tabTitles = context.getResources().getStringArray(R.array.segment_tab_names);
	}

	@Override
	public final int getCount() {
		return tabTitles.length;
	}

	@Override
	public final Fragment getItem(int position) {
		// Any title beyond the third gets a fresh EmptyPageFragment, so the number of tabs follows
		// the array rather than the number of real fragments.
		switch (position) {
		case 0:
			return activity.noteFragment;
		case 1:
			return activity.overviewFragment;
		case 2:
			return activity.detailsFragment;
		default:
			return new EmptyPageFragment();
		}
	}

	@Override
	public final CharSequence getPageTitle(int position) {
		return tabTitles[position];
	}
}
