package pellera.skiapp.activities;

import android.view.View;

/**
 * View click handler that asks to confirm wiping the app data, ignoring the clicked view.
 */
final class RefreshClickListener2 implements View.OnClickListener {
    private ServiceFragment activity;

    RefreshClickListener2(ServiceFragment fragment) {
        activity = fragment;
    }

    @Override
    public final void onClick(View view) {
        ServiceFragment.confirmWipeAppData(this.activity);
    }
}
