package pellera.skiapp.activities;

import android.view.View;

/**
 * View click handler that triggers the fragment's refresh, ignoring the clicked view.
 */
final class RefreshClickListener2 implements View.OnClickListener {
    private ServiceFragment activity;

    RefreshClickListener2(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.activity.refresh();
    }
}
