/*
 * Dialog button handler that, whichever button fired it, calls updateSizeLabels on the fragment it
 * was built with.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private ServiceFragment activity;

    DismissClickListener(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.updateSizeLabels();
    }
}
