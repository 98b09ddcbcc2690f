/*
 * Dialog button listener that finishes the TitleActivity it was built with on any click. The
 * dialog and the button index are ignored.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class FinishClickListener implements OnClickListener {
    private TitleActivity activity;
    
    FinishClickListener(final TitleActivity theActivity) {
        activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
    }
}
