package pellera.skiapp.export;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * One exported track and its points. Creating it counts one element with the supplied monitor.
 */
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

    public final void setCount(int count) {
        this.count = count;
    }

    public final int getCount() {
        return count;
    }

    public final void setVolume(float volume) {
        this.volume = volume;
    }

    public final float getVolume() {
        return volume;
    }

    public final void setStart(long start) {
        this.start = start;
    }

    public final long getStart() {
        return start;
    }

    public final void setEnd(long end) {
        this.end = end;
    }

    public final long getEnd() {
        return end;
    }

    /**
     * Returns the live list; points are added through it.
     */
    public final List<ExportPoint> getPoints() {
        return points;
    }

    public ExportTrack(final ProcessingMonitor m) {
        super(m);
    }

    /**
     * Each instance gets its own list, which is never null.
     */
    private final List<ExportPoint> points = new ArrayList<ExportPoint>();
    private int index;
    private long start;
    private long end;
    private String name;
    private String label;
    private int count;
    private float volume;

    /**
     * Widens access to public so export code outside the monitor package can report completion.
     */
    @Override
    public final void markProcessed() {
        super.markProcessed();
    }
}
