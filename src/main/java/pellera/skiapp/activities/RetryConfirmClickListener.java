/*
 * Dialog button listener that sets agreementOk on the TitleActivity and re-runs checkAndProceed,
 * ignoring the dialog and the button index. Its click behaviour matches ConfirmClickListener's.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class RetryConfirmClickListener implements OnClickListener {
    
    private TitleActivity activity;
    
    RetryConfirmClickListener(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.agreementOk = true;
        activity.checkAndProceed();
    }
}
