/*
 * Models a KML LineStyle, including the gx-prefixed extension elements for outer color and width,
 * physical width and label visibility. One constructor builds from an ARGB color, while the
 * annotated one is used by Simple XML when reading and keeps every value as read.
 */
package pellera.skiapp.kml;

import org.simpleframework.xml.Element;

public class LineStyle {

    public static final String COLOR_MODE__NORMAL = "normal";
    public static final String COLOR_MODE__RANDOM = "random";

    private String color;
    private String colorMode;
    private float width;
    private String outerColor;
    private float outerWidth;
    private float physicalWidth;
    private int labelVisibility;


    /**
     * Building always sets the normal color mode, no outer color, and an outer width equal to
     * width; the color is converted to AABBGGRR, so 0x80FF0000 becomes "800000ff".
     */
    public LineStyle (int argbColor, float width, float physicalWidth, int labelVisibility) {
        this.color = String.format("%08x", Integer.rotateRight(Integer.reverseBytes(argbColor),8)); // ARGB to KML's AABBGGRR
        this.colorMode = COLOR_MODE__NORMAL;
        this.width = width;
        this.outerColor = null;
        this.outerWidth = width;
        this.physicalWidth = physicalWidth;
        this.labelVisibility = labelVisibility;
    }


    /**
     * Reading requires color, width, gx:outerWidth, gx:physicalWidth and gx:labelVisibility to be
     * present; only colorMode and gx:outerColor may be missing.
     */
    public LineStyle (
        @Element(name = "color") String color,
        @Element(name = "colorMode", required = false) String colorMode,
        @Element(name = "width") float width,
        @Element(name = "gx:outerColor", required = false) String outerColor,
        @Element(name = "gx:outerWidth") float outerWidth,
        @Element(name = "gx:physicalWidth") float physicalWidth,
        @Element(name = "gx:labelVisibility") int labelVisibility) {
        this.color = color;
        this.colorMode = colorMode;
        this.width = width;
        this.outerColor = outerColor;
        this.outerWidth = outerWidth;
        this.physicalWidth = physicalWidth;
        this.labelVisibility = labelVisibility;
    }


    @Element(name = "color")
    public String getColor() {
        return color;
    }


    @Element(name = "colorMode", required = false)
    public String getColorMode () { return colorMode; }


    @Element(name = "gx:labelVisibility")
    public int getLabelVisibility () {
        return labelVisibility;
    }


    @Element(name = "gx:outerColor", required = false)
    public String getOuterColor () {
        return outerColor;
    }


    @Element(name = "gx:outerWidth")
    public float getOuterWidth () {
        return outerWidth;
    }


    @Element(name = "gx:physicalWidth")
    public float getPhysicalWidth () {
        return physicalWidth;
    }


    @Element(name = "width")
    public float getWidth () {
        return width;
    }

}
