/*
 * Dialog button handler that requests ACCESS_BACKGROUND_LOCATION through ActivityCompat with
 * request code 4, which lets the activity's result callback tell it apart from code 3 used for
 * fine location.
 */
package pellera.skiapp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class RequestBackgroundLocationClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	RequestBackgroundLocationClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		ActivityCompat.requestPermissions(this.activity,
				new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, 4);
	}

}
