package pellera.skiapp.activities;

import android.view.View;

/**
 * View click handler that asks to confirm wiping the user data, ignoring the clicked view.
 */
final class ResetClickListener2 implements View.OnClickListener {
    private ServiceFragment activity;

    ResetClickListener2(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(View view) {
        ServiceFragment.confirmWipeUserData(activity);
    }
}
