/*
 * Models a KML Folder that can nest placemarks, style maps, further folders and styles, and
 * reports to a ProcessingMonitor through its MonitoredTask base. getName calls markProcessed, so
 * each time the serializer writes the folder's name, the folder counts as processed once.
 */
package pellera.skiapp.kml;

import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.monitor.MonitoredTask;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Folder
        extends MonitoredTask {

    @ElementList(entry = "Placemark", inline = true)
    public List<Placemark> placemarks = new ArrayList<>();

    @ElementList(entry = "StyleMap", inline = true)
    public List<StyleMap> styleMap = new ArrayList<>();

    @ElementList(entry = "Folder", inline = true)
    public List<Folder> folders = new ArrayList<>();

    @ElementList(entry = "Style", inline = true)
    public List<Style> styles = new ArrayList<>();

    private String name;
    private int visibility;
    private String description;


    public Folder (
            ProcessingMonitor processingMonitor,
            @Element(name = "name") String name,
            @Element(name = "visibility") int visibility,
            @Element(name = "description", required = false) String description) {
        super(processingMonitor);
        this.name = name;
        this.visibility = visibility;
        this.description = description;
    }


    @Element(name = "description", required = false)
    public String getDescription() {
        return description;
    }


    @Element(name = "name")
    public String getName () {
        // Any call marks the folder, not only the serializer's, so calling getName from other code
        // marks it again.
        markProcessed();
        return name;
    }


    @Element(name = "visibility")
    public int getVisibility () {
        return visibility;
    }

}
