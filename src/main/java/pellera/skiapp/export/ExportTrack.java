/*
 * Holds one exported track: its index, name, label, time-zone offset, length, duration, start time
 * and its list of points. Like each point, it extends MonitoredTask, so building it with a
 * non-null monitor counts one more element, and markProcessed reports it done. Points are added
 * straight to the list returned by getPoints.
 */
package pellera.skiapp.export;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import java.util.ArrayList;
import java.util.List;

public final class ExportTrack extends MonitoredTask {

    public final void setIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }

    public final int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    public final void setLength(float length) {
        this.length = length;
    }

    public final float getLength() {
        return length;
    }

    public final void setDuration(long duration) {
        this.duration = duration;
    }

    public final long getDuration() {
        return duration;
    }

    public final void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public final long getStartTime() {
        return startTime;
    }

    /**
     * Returns the live list rather than a copy, so additions land in this track.
     */
    public final List<ExportPoint> getPoints() {
        return points;
    }

    public ExportTrack(final ProcessingMonitor m) {
        super(m);
    }

    private final List<ExportPoint> points = new ArrayList<ExportPoint>();
    private int index;
    private long duration;
    private long startTime;
    private String name;
    private String label;
    private int timeZoneOffset;
    private float length;

    /**
     * Made public so callers outside the monitor package can report the track as processed.
     */
    @Override
    public final void markProcessed() {
        super.markProcessed();
    }
}
