/*
 * Service connection for AnalysisActivity: on connect it takes the service from the LocalBinder
 * and hands it to AnalysisActivity.onServiceBound. On disconnect it passes null through the same
 * method.
 */
package pellera.skiapp.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import pellera.skiapp.services.LocalBinder;

final class ServiceBindingConnection implements ServiceConnection {
	private AnalysisActivity activity;

	ServiceBindingConnection(final AnalysisActivity a) {
		this.activity = a;
	}

	@Override
	public final void onServiceConnected(final ComponentName className, final IBinder service) {
		// The cast requires the bound service to return a LocalBinder; any other binder type
		// throws ClassCastException here.
		AnalysisActivity.onServiceBound(this.activity, ((LocalBinder) service).getService());
	}

	@Override
	public final void onServiceDisconnected(final ComponentName cn) {
		AnalysisActivity.onServiceBound(this.activity, null);
	}
}
