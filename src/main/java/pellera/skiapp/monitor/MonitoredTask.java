package pellera.skiapp.monitor;

/**
 * Registers itself with the monitor on construction. A null monitor turns both counting calls into
 * no-ops.
 */
public class MonitoredTask {

    private ProcessingMonitor monitor;

    public MonitoredTask(final ProcessingMonitor monitor) {
        this.monitor = monitor;
        // an object of this type represents an element to process
        if (monitor != null)
            monitor.addMonitoredElement();
    }

    /**
     * Reports one finished element; does nothing without a monitor.
     */
    protected void markProcessed() {
        if (monitor != null)
            monitor.elementProcessed();
    }
}
