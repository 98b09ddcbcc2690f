/*
 * Dialog button handler that requests ACCESS_FINE_LOCATION through ActivityCompat with request
 * code 3; the answer reaches the activity's permission result callback under that code.
 */
package pellera.skiapp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

final class RequestLocationClickListener implements DialogInterface.OnClickListener {

	private Activity activity;

	RequestLocationClickListener(final Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface d, final int which) {
		ActivityCompat.requestPermissions(this.activity,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 3);
	}

}
