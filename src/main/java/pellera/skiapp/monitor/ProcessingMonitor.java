package pellera.skiapp.monitor;

/**
 * Progress counter. Each MonitoredTask created adds one expected element.
 */
public interface ProcessingMonitor {

    /** Adds another element to the number of elements that will be processed */
    public void addMonitoredElement();

    /** Marks a single element as processed */
    public void elementProcessed();
}
