/*
 * Dialog button handler that starts SkiAppService with an int extra MODE of 0 and then finishes
 * the activity. It uses startService, so the service is not bound to this activity.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import pellera.skiapp.services.SkiAppService;

final class StartServiceClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	StartServiceClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		final Intent intent = new Intent(activity, SkiAppService.class);
		intent.putExtra("MODE", 0);
		activity.startService(intent);
		activity.finish();
	}

}
