/*
 * Dialog button handler that ignores which button was pressed and has the fragment refresh its
 * size labels.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
    private ServiceFragment activity;

    CancelClickListener(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.updateSizeLabels();
    }
}
