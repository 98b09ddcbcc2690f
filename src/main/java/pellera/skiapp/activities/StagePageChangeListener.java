package pellera.skiapp.activities;

import android.support.v4.view.ViewPager.SimpleOnPageChangeListener;

/** 
 *  Helper class which listens on page changes and updates the view.
 */
final class StagePageChangeListener extends SimpleOnPageChangeListener {
    
    private StageSwipeActivity activity;
    
    StagePageChangeListener(final StageSwipeActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onPageSelected(final int position) {
        // Keeps the action bar's selected tab in step with the swiped page. Page positions and
        // navigation indices must match.
        activity.actionBar.setSelectedNavigationItem(position);
    }
}
