/*
 * Dialog button listener that clears agreementOk on the TitleActivity. It then passes that
 * activity to the application's notifyListener, so later checks start from a not-agreed state.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class ReloadClickListener implements OnClickListener {
    
    private TitleActivity activity;
    
    ReloadClickListener(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.agreementOk = false;
        activity.app.notifyListener(activity);
    }
}
