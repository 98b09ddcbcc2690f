/*
 * Dialog button handler that ignores the pressed button and runs the fragment's static wipeAppData
 * on the held fragment.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;

final class ClearClickListener implements DialogInterface.OnClickListener {
    private ServiceFragment activity;

    ClearClickListener(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ServiceFragment.wipeAppData(this.activity);
    }
}
