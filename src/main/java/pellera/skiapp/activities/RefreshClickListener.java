/*
 * Click handler that makes ServiceFragment recompute and redisplay its storage size labels through
 * updateSizeLabels, ignoring the clicked view.
 */
package pellera.skiapp.activities;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	private ServiceFragment fragment;

	RefreshClickListener(final ServiceFragment a) {
		super();
		this.fragment = a;
	}

	@Override
	public final void onClick(final View v) {
		this.fragment.updateSizeLabels();
	}
}
