/*
 * Relays bind and unbind events of the local service to MainSwipeActivity through setService. The
 * activity gets the service on connect and null on disconnect.
 */
package pellera.skiapp.activities;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import pellera.skiapp.services.LocalBinder;

/** service connection that passes the bound service to the main activity */
final class MainServiceConnection implements ServiceConnection {
	MainServiceConnection(MainSwipeActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// The cast holds only for LocalBinder binders; any other binder throws ClassCastException.
		LocalBinder b = (LocalBinder) binder;
		activity.setService(b.getService());
	}
	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.setService(null);
	}
	private MainSwipeActivity activity;
}
