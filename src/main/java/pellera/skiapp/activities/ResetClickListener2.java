package pellera.skiapp.activities;

import android.view.View;

/**
 * View click handler that triggers the fragment's reset, ignoring the clicked view.
 */
final class ResetClickListener2 implements View.OnClickListener {
    private ServiceFragment activity;

    ResetClickListener2(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(View view) {
        activity.reset();
    }
}
