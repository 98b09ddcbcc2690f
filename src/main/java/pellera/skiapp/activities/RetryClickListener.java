/*
 * Dialog button listener that calls startMainActivity on the TitleActivity it was built with,
 * whichever dialog button was pressed.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class RetryClickListener implements OnClickListener {
    
    private TitleActivity activity;
    
    RetryClickListener(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.startMainActivity();
    }
}
