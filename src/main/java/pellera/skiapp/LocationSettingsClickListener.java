/*
 * Whichever button was pressed, opens the system location source settings screen by starting a
 * Settings.ACTION_LOCATION_SOURCE_SETTINGS intent from the stored activity.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsClickListener implements
		DialogInterface.OnClickListener {
	private Activity activity;

	LocationSettingsClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final Intent callGPSSettingIntent = new Intent(
				Settings.ACTION_LOCATION_SOURCE_SETTINGS);

		activity.startActivity(callGPSSettingIntent);

	}
}
