/*
 * Keeps the action bar tabs in step with the ViewPager by selecting the navigation item of each
 * newly selected page.
 */
package pellera.skiapp.activities;

import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;

/** listener implementation matches tabs to page view */
final class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	TabPageChangeListener(MainSwipeActivity activity, ActionBar actionBar) {
		this.activity = activity;
		this.actionBar = actionBar;
	}
	@Override
    public void onPageSelected(int position) {
    	// The page position is used as the tab index, so tabs and pages must be added in the same
    	// order.
    	actionBar.setSelectedNavigationItem(position);
    }
	private MainSwipeActivity activity;
	private ActionBar actionBar;
}
