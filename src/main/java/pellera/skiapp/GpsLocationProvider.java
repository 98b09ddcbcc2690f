/*
 * Supplies live GPS fixes as SkiPoint values to core. The constructor registers for GPS status and
 * for location updates with a 1000 ms minimum interval and no minimum distance. onGpsStatusChanged
 * keeps the latest satellite status, onLocationChanged turns each Location into a SkiPoint and
 * reports it, and onTick ages the last fix, dropping it after the timeout. reset unregisters both
 * listeners and detaches core.
 */
package pellera.skiapp;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import pellera.skiapp.notify.SessionNotifier;
import pellera.skiapp.services.SkiAppService;

public final class GpsLocationProvider extends SessionNotifier implements GpsStatus.Listener, LocationListener {

	static final long STATUS_TICK_RATE = 5000 / 2;

	static final long LATE_FIX_DURATION = 7000;

	private long elapsed = 0;

	private long timeout = 6000;

	private LocationManager locationManager;

	private boolean gpsEnabled;

	private SkiPoint lastFix;

	private GpsStatus gpsStatus;

	private AppSettings controller;

	private long timeOffset;

	public GpsLocationProvider(final SkiAppService controller, final LocationManager locationManager,
							   final AppSettings controller2) {
		super(controller);
		this.locationManager = locationManager;
		this.controller = controller2;

		try {
			locationManager.addGpsStatusListener(this);
			this.gpsEnabled = true;
		} catch (final SecurityException e) {
			// location permission not granted
			this.gpsEnabled = false;
		}

		this.timeout = LATE_FIX_DURATION;
		if (this.gpsEnabled) {
			try {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.0f, this);
			} catch (final SecurityException e) {

			}
		}
		// Starting elapsed at twice the timeout, 14000 ms, means no fix counts as fresh until the
		// first location arrives.
		this.elapsed = 2 * this.timeout;
	}

	@Override
	public final void onTick(final long t) {
		// Each tick adds 2500 ms; after a fix resets elapsed to 0, ticks give 2500, 5000 and 7500,
		// and the third passes the 7000 ms timeout and clears lastFix.
		this.elapsed += STATUS_TICK_RATE;

		if (this.elapsed > this.timeout) {
			this.lastFix = null;
		}
		// When elapsed also exceeds the settings' end time, core receives a null result before
		// onComplete.
		final boolean notifyStop = this.elapsed > this.controller.getEndTime();

		if (this.core != null) {
			if (notifyStop) {
				this.core.onResult(null);
			}
			this.core.onComplete();
		}
	}

	@Override
	public final void reset() {
		this.locationManager.removeUpdates(this);
		this.locationManager.removeGpsStatusListener(this);
		this.gpsEnabled = false;
		this.core = null;
	}

	@Override
	public final boolean isRunning() {
		return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	@Override
	public final SkiPoint currentState() {
		return this.lastFix;
	}

	@Override
	public final void onGpsStatusChanged(final int event) {
		try {
			this.gpsStatus = this.locationManager.getGpsStatus(this.gpsStatus);
		} catch (final SecurityException e) {
			this.gpsStatus = null;
		}
	}

	@Override
	public final void onLocationChanged(final Location loc) {
		// Four is reported while no satellite status has arrived; once one exists, only satellites
		// marked as used in the fix are counted.
		int numSatellites = 4;
		if (this.gpsStatus != null) {
			numSatellites = 0;
			for (final GpsSatellite s : this.gpsStatus.getSatellites()) {
				if (s.usedInFix()) {
					numSatellites++;
				}
			}
		}
		// On the first fix, round the offset between device time and GPS time
		// to whole periods of 77414400000 ms (128 weeks).
		if (this.lastFix == null) {
			// Adding half a period before the integer division rounds to the nearest period, so a
			// clock difference under half a period gives an offset of zero.
			this.timeOffset = (System.currentTimeMillis() - loc.getTime() + 38707200000L) / 77414400000L * 77414400000L;
		}
		final long accurateTime = loc.getTime() + this.timeOffset;
		this.lastFix = new SkiPoint(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), accurateTime,
				loc.getAccuracy(), loc.getSpeed(), numSatellites);
		this.elapsed = 0;

		if (this.core != null) {
			this.core.onResult(this.lastFix);
			this.core.onComplete();
		}
	}

	@Override
	public final void onProviderDisabled(final String provider) {

	}

	@Override
	public final void onProviderEnabled(final String provider) {
	}

	@Override
	public final void onStatusChanged(final String provider, final int status, final Bundle extras) {
	}
}
