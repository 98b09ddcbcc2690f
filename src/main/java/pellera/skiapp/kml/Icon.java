/*
 * Holds the href of a KML icon and marks itself processed through its MonitoredTask base each time
 * getHref is called, which the serializer does when writing it.
 */
package pellera.skiapp.kml;

import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.monitor.MonitoredTask;

import org.simpleframework.xml.Element;

public class Icon
        extends MonitoredTask {

    private String href;


    public Icon (ProcessingMonitor processingMonitor, @Element(name = "href") String href) {
        super(processingMonitor);
        this.href = href;
    }


    @Element(name = "href")
    public String getHref () {
        markProcessed();
        return href;
    }

}
