/*
 * Dialog handler that ignores which button was pressed and opens the GPS usage dialog through
 * AppDialogs for the stored activity.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

final class GpsSettingsClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	GpsSettingsClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		AppDialogs.showGpsUsageDialog(activity);
	}
}
