/*
 * Dialog button listener that finishes the TitleActivity, then calls
 * AppDialogs.openProVersionMarket with it. The market request is made from an activity already
 * marked as finishing.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import pellera.skiapp.AppDialogs;

final class ResetDataClickListener implements OnClickListener {
    
    private TitleActivity activity;
    
    ResetDataClickListener(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
        AppDialogs.openProVersionMarket(activity);
    }
}
