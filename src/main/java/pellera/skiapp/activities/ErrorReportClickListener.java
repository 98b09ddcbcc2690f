/*
 * Dialog button listener holding a message fixed at construction. A click passes it, with the
 * activity, to TitleActivity.sendErrorReport, ignoring the dialog and which button was pressed.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

final class ErrorReportClickListener implements OnClickListener {
    
    private TitleActivity activity;
    private String message;
    
    ErrorReportClickListener(final TitleActivity theActivity, 
        final String theMessage) {
        activity = theActivity;
        message = theMessage;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        TitleActivity.sendErrorReport(activity, message);
    }
}
