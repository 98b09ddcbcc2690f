/*
 * View click handler that opens the fragment's backup file picker with the flag set to true.
 */
package pellera.skiapp.activities;

import android.view.View;

final class EnableClickListener implements View.OnClickListener {
    private ServiceFragment activity;

    EnableClickListener(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(View view) {
        ServiceFragment.pickBackupFile(this.activity, true);
    }
}
