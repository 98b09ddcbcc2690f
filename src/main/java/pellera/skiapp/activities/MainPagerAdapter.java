/*
 * Supplies the main ViewPager's pages. Titles come from the main_tab_names string array, and pages
 * come from fragment fields of MainSwipeActivity chosen by tab index.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import pellera.skiapp.lite.R;

public final class MainPagerAdapter extends FragmentPagerAdapter {
	public MainPagerAdapter(MainSwipeActivity activity, FragmentManager fm, Activity tabContainerActivity) {
		super(fm);
		this.activity = activity;
		this.tabNames = tabContainerActivity.getResources().getStringArray(R.array.main_tab_names);
	}
	@Override
	public int getCount() {
		// Without all tabs, the last name in the array has no page, so 7 names give 6 pages.
		return (this.activity.app.hasAllTabs() ? this.tabNames.length : this.tabNames.length - 1);
	}
	@Override
	public Fragment getItem(int tabIndex) {
		Fragment fragment;
		switch (tabIndex) {
		case 0:
			// Indices 0 to 6 return fragments the activity already holds, so the same instance is
			// handed out on each call.
			fragment = this.activity.fileHandler;
			break;
		case 1:
			fragment = this.activity.firstPageController;
			break;
		case 2:
			fragment = this.activity.overviewPageController;
			break;
		case 3:
			fragment = this.activity.stagePageController;
			break;
		case 4:
			fragment = this.activity.segmentPageController;
			break;
		case 5:
			fragment = this.activity.trackPageController;
			break;
		case 6:
			fragment = this.activity.statusPageController;
			break;
		default:
			// An index with no case gets a new PlaceholderFragment on every call.
			fragment = new PlaceholderFragment();
		}
		return fragment;
	}
	@Override
	public CharSequence getPageTitle(int position) {
		// The position indexes the array directly, so it must be below tabNames.length.
		return this.tabNames[position];
	}

	/** page names */
	private String[] tabNames;
	/** store main activity to save special tab references */
	private MainSwipeActivity activity;
}
