/*
 * Click handler that has the given AboutActivity open the URL held in the skiapp_main_url string
 * resource, for any clicked view.
 */
package pellera.skiapp.activities;

import android.view.View;

import pellera.skiapp.lite.R;

final class OpenMainUrlListener implements View.OnClickListener {

	private AboutActivity activity;

	OpenMainUrlListener(AboutActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		AboutActivity.openUrl(activity, R.string.skiapp_main_url);
	}

}
