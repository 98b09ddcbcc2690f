/*
 * Models a KML IconStyle in two built forms: an icon with a scale and heading mode, or a colored
 * default icon with a heading. Scale and heading are kept as numbers but exposed as strings, and
 * each getter returns null at its default of 1 or 0, so that optional element is left out of the
 * written XML.
 */
package pellera.skiapp.kml;

import org.simpleframework.xml.Element;

public class IconStyle {

    public static final String HEADING_MODE__NORTH_UP = "northUp";

    private float scale;
    private Icon icon;
    private String headingMode;

    private String color;
    private int heading;


    public IconStyle (float scale, Icon icon, String headingMode) {
        this.scale = scale;
        this.icon = icon;
        this.headingMode = headingMode;
        this.color = null;
        this.heading = 0;
    }


    /**
     * Leaves the icon and heading mode null, so only the color and any non-zero heading are
     * written.
     */
    public IconStyle (int argbColor, int heading) {
        this.scale = 1;
        this.icon = null;
        this.headingMode = null;
        this.color = String.format("%08x", Integer.rotateRight(Integer.reverseBytes(argbColor),8)); // ARGB to KML's AABBGGRR
        this.heading = heading;
    }


    /**
     * Reading constructor: a missing scale or heading falls back to 1 or 0, while a non-numeric
     * value throws NumberFormatException from the parse call.
     */
    public IconStyle (
            @Element(name = "scale", required = false) String scale,
            @Element(name = "Icon", required = false) Icon icon,
            @Element(name = "gx:headingMode", required = false) String headingMode,
            @Element(name = "color", required = false) String color,
            @Element(name = "heading", required = false) String heading) {
        this.scale = (scale != null) ? Float.parseFloat(scale) : 1;
        this.icon = icon;
        this.headingMode = headingMode;
        this.color = color;
        this.heading = (heading != null) ? Integer.parseInt(heading) : 0;
    }


    @Element(name = "color", required = false)
    public String getColor() {
        return color;
    }


    @Element(name = "heading", required = false)
    public String getHeading() {
        // A heading of 0 yields null and is omitted, so a heading of 0 and a missing heading read
        // back the same.
        return (heading != 0) ? Integer.toString(heading) : null;
    }


    @Element(name = "gx:headingMode", required = false)
    public String getHeadingMode() {
        return headingMode;
    }


    @Element(name = "Icon", required = false)
    public Icon getIcon () {
        return icon;
    }


    @Element(name = "scale", required = false)
    public String getScale () {
        // Same rule for the scale: 1 is omitted, while 1.5 is written as "1.5".
        return (scale != 1) ? Float.toString(scale) : null;
    }

}
