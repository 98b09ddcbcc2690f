/*
 * View click handler that opens the fragment's backup file picker with the flag set to false.
 */
package pellera.skiapp.activities;

import android.view.View;

final class DisableClickListener implements View.OnClickListener {
    private ServiceFragment activity;

    DisableClickListener(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(View view) {
        ServiceFragment.pickBackupFile(this.activity, false);
    }
}
