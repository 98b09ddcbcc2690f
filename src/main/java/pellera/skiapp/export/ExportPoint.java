/*
 * Holds one exported track sample: time, position, course, speed, distance, altitude and accuracy,
 * set and read through plain accessors. Because it extends MonitoredTask, building a point with a
 * non-null monitor adds one element to that monitor's total. markProcessed reports the point as
 * done, so progress advances one point at a time.
 */
package pellera.skiapp.export;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

public final class ExportPoint extends MonitoredTask {

    private long timestamp;
    private double latitude;
    private double longitude;
    private int course;
    private float speed;
    private float distance;
    private float altitude;
    private float accuracy;

    public final double getLatitude() {
        return latitude;
    }

    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public final float getSpeed() {
        return speed;
    }

    public final void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public final void setCourse(int course) {
        this.course = course;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final float getAltitude() {
        return altitude;
    }

    public final float getDistance() {
        return distance;
    }

    public final float getAccuracy() {
        return accuracy;
    }

    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public final int getCourse() {
        return course;
    }

    public final void setSpeed(float speed) {
        this.speed = speed;
    }

    public final double getLongitude() {
        return longitude;
    }

    public final void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * A null monitor is allowed; the point is then neither counted nor reported.
     */
    public ExportPoint(final ProcessingMonitor m) {
        super(m);
    }

    /**
     * Widens the inherited protected method to public, so code outside the monitor package can
     * report this point as processed.
     */
    @Override
    public final void markProcessed() {
        super.markProcessed();
    }
}
