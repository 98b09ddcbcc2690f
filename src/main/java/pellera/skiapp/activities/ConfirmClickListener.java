/*
 * Dialog button listener that records agreement on the TitleActivity by setting agreementOk, then
 * makes the activity re-run checkAndProceed with that flag set.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class ConfirmClickListener implements OnClickListener {
    
    private TitleActivity activity;
    
    ConfirmClickListener(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.agreementOk = true;
        activity.checkAndProceed();
    }
}
