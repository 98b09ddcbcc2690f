/*
 * Dialog button listener that marks the agreement as confirmed in the application's controller,
 * then calls proceedToMain on the TitleActivity. The confirmation is recorded before proceeding.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class ResetClickListener implements OnClickListener {
    
    private TitleActivity activity;
    
    ResetClickListener(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.app.getController().markAgreementConfirmed();
        activity.proceedToMain();
    }
    
}
