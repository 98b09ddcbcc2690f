package pellera.skiapp.export;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

/**
 * One exported data point. Creating it registers one element with the monitor, and markProcessed
 * reports it done.
 */
public final class ExportPoint extends MonitoredTask {

    private long timestamp;
    private double time;
    private double value;
    private int mode;
    private float lowerBound;
    private float upperBound;
    private float attack;
    private float release;

    public final double getTime() {
        return time;
    }

    public final void setValue(double value) {
        this.value = value;
    }

    public final float getLowerBound() {
        return lowerBound;
    }

    public final void setRelease(float release) {
        this.release = release;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final float getAttack() {
        return attack;
    }

    public final float getUpperBound() {
        return upperBound;
    }

    public final float getRelease() {
        return release;
    }

    public final void setTime(double time) {
        this.time = time;
    }

    public final int getMode() {
        return mode;
    }

    public final void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }

    public final double getValue() {
        return value;
    }

    public final void setAttack(float attack) {
        this.attack = attack;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public final void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    /**
     * With a null monitor this point is not counted toward progress.
     */
    public ExportPoint(final ProcessingMonitor m) {
        super(m);
    }

    /**
     * Made public so code in other packages can report this point as processed.
     */
    @Override
    public final void markProcessed() {
        super.markProcessed();
    }
}
