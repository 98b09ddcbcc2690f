/*
 * On click, fetches the shin feeder from the activity's service. If both the service and the
 * feeder exist, it has the fragment write the edited settings into that feeder; otherwise nothing
 * happens.
 */
package pellera.skiapp.activities;

import android.view.View;

import pellera.skiapp.audio.effect.AudioEffect;
import pellera.skiapp.services.SkiAppService;

/**
 * Applies the settings entered in the shin status fragment.
 */
final class ShinApplyClickListener implements View.OnClickListener {
	private ShinStatusFragment fragment;

	ShinApplyClickListener(ShinStatusFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		AudioEffect feeder = null;
		SkiAppService service = fragment.activity.getService();
		if (service != null)
			feeder = service.getShinFeeder();
		if (feeder != null)
			fragment.pushSettings(feeder, true);
	}
}
