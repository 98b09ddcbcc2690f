/*
 * Passes GNSS status to the owning LocationTracker through its gnssStatus field. Each satellite
 * update replaces the field, stopping clears it to null, and fix and start events are ignored.
 */
package pellera.skiapp;

import android.location.GnssStatus;

final class GnssStatusCallback extends GnssStatus.Callback
{
    private LocationTracker owner;

    GnssStatusCallback(LocationTracker owner)
    {
        this.owner = owner;
    }

    @Override
    public final void onFirstFix(int ttffMillis)
    {

    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus status)
    {
        owner.gnssStatus = status;
    }

    @Override
    public final void onStarted()
    {

    }

    @Override
    public final void onStopped()
    {
        owner.gnssStatus = null;
    }
}
