/*
 * Pager adapter whose page count and titles come from the stage_tab_names string array. Positions
 * 0 to 3 return fragments held by StageSwipeActivity, and any further position gets a new empty
 * PlaceholderFragment2.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import pellera.skiapp.lite.R;

/**
 *  A {@link FragmentPagerAdapter} that returns the fragment of each
 *  stage tab.
 */
public final class StagePagerAdapter extends FragmentPagerAdapter {

    private String[] tabTitles;
    private StageSwipeActivity activity;

    public StagePagerAdapter(final StageSwipeActivity theActivity, 
        final FragmentManager fm, final Activity actualActivity) {
        super(fm);
        this.activity = theActivity;
        final Resources res = actualActivity.getResources();
        // Titles are read from the resources of actualActivity, which is passed separately from
        // theActivity.
        this.tabTitles = res.getStringArray(R.array.stage_tab_names);
    }

    @Override
    public final int getCount() {
        return tabTitles.length;
    }

    @Override
    public final Fragment getItem(final int position) {
        // Page 0 maps to tabListenerC, 1 to tabListenerA, 2 to tabListenerB and 3 to tabListenerD.
        switch (position) {
            case 0 :
                return activity.tabListenerC;
            case 1 :
                return activity.tabListenerA;
            case 2 :
                return activity.tabListenerB;
            case 3 :
                return activity.tabListenerD;
                
            default :
                // A fresh placeholder is made on each call. FragmentPagerAdapter normally asks
                // once per position and then reuses the fragment.
                return new PlaceholderFragment2();
            
        }
    }
    
    @Override
    public final CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for positions outside the title array, which
        // getCount keeps the pager within.
        return tabTitles[position];
    }
}
