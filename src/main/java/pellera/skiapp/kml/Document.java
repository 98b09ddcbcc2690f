/*
 * Models a KML Document element with its name, open flag, optional description and screen overlay,
 * plus inline lists of folders and styles that callers fill through the public fields. Simple XML
 * writes the values through the annotated getters and lists, and rebuilds an instance through the
 * constructor, whose parameter annotations carry the same element names.
 */
package pellera.skiapp.kml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Document {

    /**
     * Inline, so each folder appears directly as a Folder child of the document rather than inside
     * a wrapper element.
     */
    @ElementList(entry = "Folder", inline = true)
    public List<Folder> folders = new ArrayList<>();

    @ElementList(entry = "Style", inline = true)
    public List<Style> styles = new ArrayList<>();

    private String name;
    private int open;
    private String description;
    private ScreenOverlay screenOverlay;


    public Document (
            @Element(name = "name") String name,
            @Element(name = "open") int open,
            @Element(name = "description", required = false) String description,
            @Element(name = "ScreenOverlay", required = false) ScreenOverlay screenOverlay) {
        this.name = name;
        this.open = open;
        this.description = description;
        this.screenOverlay = screenOverlay;
    }


    @Element(name = "description", required = false)
    public String getDescription() {
        return description;
    }


    @Element(name = "name")
    public String getName() {
        return name;
    }


    @Element(name = "open")
    public int getOpen() {
        return open;
    }


    @Element(name = "ScreenOverlay", required = false)
    public ScreenOverlay getScreenOverlay() {
        return screenOverlay;
    }

}
