package pellera.skiapp.activities;

import android.view.View;

/**
 * View click handler that asks the fragment to create a backup.
 */
final class ActionClickListener implements View.OnClickListener {
    private ServiceFragment activity;

    ActionClickListener(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(View view) {
        ServiceFragment.createBackup(activity);
    }
}
