/*
 * Dialog button handler that, for any button, has the held fragment refresh its size labels
 * through updateSizeLabels.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;

final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    private ServiceFragment activity;

    ConfirmClickListener2(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.updateSizeLabels();
    }
}
