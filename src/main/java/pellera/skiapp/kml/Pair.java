/*
 * Models one key and style entry of a KML StyleMap, such as the normal or highlight style, and
 * marks itself processed each time its key is read for output.
 */
package pellera.skiapp.kml;

import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.monitor.MonitoredTask;

import org.simpleframework.xml.Element;

public class Pair
    extends MonitoredTask {

    public static final String KEY__NORMAL = "normal";
    public static final String KEY__HIGHLIGHT = "highlight";

    private String key;
    private Style style;


    public Pair (ProcessingMonitor processingMonitor, @Element(name = "key") String key, @Element(name = "Style") Style style) {
        super(processingMonitor);
        this.key = key;
        this.style = style;
        // A null style is allowed; otherwise setId(null) is called on the passed object itself,
        // not on a copy, before the pair keeps it.
        if (style != null) {
            style.setId(null);
        }
    }


    @Element(name = "key")
    public String getKey () {
        markProcessed();
        return key;
    }


    @Element(name = "Style")
    public Style getStyle () {
        return style;
    }

}
