package pellera.skiapp;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import pellera.skiapp.notify.SessionNotifier;
import pellera.skiapp.services.SkiAppService;

/**
 * Receives GPS updates, converts them into {@link SkiPoint} instances and forwards them to the registered listener.
 * Also keeps the latest GNSS status to count the satellites used in a fix.
 */
@TargetApi(24)
public final class LocationTracker extends SessionNotifier implements LocationListener
{
    /**
     * Holds the latest fix; it is null before the first fix and again once onTick finds the fix
     * older than staleThresholdMs.
     */
    private SkiPoint location;
    /**
     * Written by GnssStatusCallback on every status update; null means no status is known.
     */
    GnssStatus gnssStatus;

    private LocationManager locationManager;
    private AppSettings settings;
    private boolean gnssAvailable;
    private long timeOffset;
	private long sinceFixMs = 0;
	private long staleThresholdMs = 6 *1000;
    private final GnssStatus.Callback statusCallback = new GnssStatusCallback(this);
	/**
	 * Creates the tracker and registers for GNSS status and GPS location updates
	 */
	public LocationTracker(SkiAppService context, LocationManager locationManager, AppSettings settings)
	{
        super(context);
        this.locationManager = locationManager;
        this.settings = settings;

		try
		{
		    // this gives us the satellite count
			locationManager.registerGnssStatusCallback(statusCallback);
			gnssAvailable = true;
		}
		catch(SecurityException ex)
		{
		    gnssAvailable = false;
        }

        // With 2500 ms ticks and a 7000 ms threshold, a fix is dropped on the third tick without a
        // new fix (7500 > 7000). The start value set below is 14000, so the tracker counts as
        // stale from the start.
        staleThresholdMs = 7*1000;

		// Updates are requested at most every 1000 ms with no minimum distance. They are only
		// requested if the status callback could be registered. A SecurityException here leaves
		// the tracker without fixes.
		if(gnssAvailable)
            try { this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0.f, this); } catch(SecurityException ex) { }

        // start out stale until the first fix arrives
		sinceFixMs = staleThresholdMs *2;
	}

    /**
     * Advances the time since the last fix, drops a stale location and notifies the listener
     * @param time unused
     */
	@Override
	public final void onTick(long time)
	{
		// Each tick is assumed to be 2500 ms apart; the time argument is not used.
		sinceFixMs += 2500;

		if(sinceFixMs > staleThresholdMs)
			location= null;

		// Compares the milliseconds since the last fix with settings.getEndTime(). When it is
		// exceeded, the listener gets a null result before onComplete.
		boolean notInRange = (sinceFixMs > settings.getEndTime());
		if (core != null)
        {
            if(notInRange)
                core.onResult(null);
            core.onComplete();
        }
	}

    /**
     * Stops location and GNSS status updates and detaches the listener
     */
    @Override
    public final void reset()
    {
        // After reset, core is null, so later ticks and fixes notify no one.
        locationManager.removeUpdates(this);
        locationManager.unregisterGnssStatusCallback(statusCallback);
        gnssAvailable = false;
        core = null;
    }

	@Override
	public final boolean isRunning()
	{
		// Reports only whether the GPS provider is enabled, not whether fixes arrive.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	@Override
	public final SkiPoint currentState()
	{
		return location;
	}
	
	
	@Override
	public final void onLocationChanged(Location gpsLocation)
	{
		// Used when no GNSS status has been received yet or the engine reported it stopped.
		int numSatellites = 4;
        if(gnssStatus != null)
        {
            numSatellites = 0;

            int count = gnssStatus.getSatelliteCount();
            for(int i = 0; i < count; ++i)
                if(gnssStatus.usedInFix(i))
                    ++numSatellites;

        }
		long timestamp;

		// The offset is computed only when there is no current fix, that is on the first fix or
		// after the fix went stale. Later fixes reuse it, so their timestamps stay consistent with
		// each other.
		if (location == null)
		{
			// round the offset between system time and fix time to a multiple of 896 days
			long roundingPeriod = 77414400000L;
			timestamp = System.currentTimeMillis();
			timestamp -= gpsLocation.getTime();
			timestamp += roundingPeriod / 2;
			timestamp /= roundingPeriod;
			timestamp *= roundingPeriod;
			// The period is 77414400000 ms, which is 896 days. Adding half of it before the
			// integer division rounds to the nearest multiple. For example, a clock difference of
			// 3000 ms gives an offset of 0, and one period plus 5000 ms gives exactly one period.
			timeOffset = timestamp;
		}

		timestamp = timeOffset + gpsLocation.getTime();
		location = new SkiPoint(gpsLocation.getLatitude(), gpsLocation.getLongitude(), gpsLocation.getAltitude(), timestamp, gpsLocation.getAccuracy(), gpsLocation.getSpeed(), numSatellites);
		// Resets the staleness counter so that the next ticks keep this fix.
		sinceFixMs = 0;
		
		if(core != null)
        {
            core.onResult(location);
            core.onComplete();
        }
	}

	@Override
	public final void onProviderDisabled(String provider)
	{
	}

	@Override
	public final void onProviderEnabled(String provider)
	{
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{	
	}


}
