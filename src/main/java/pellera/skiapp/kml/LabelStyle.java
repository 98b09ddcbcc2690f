/*
 * Models a KML LabelStyle with a color converted from ARGB to KML's byte order and a scale that is
 * left out of the output when it equals 1.
 */
package pellera.skiapp.kml;

import org.simpleframework.xml.Element;

public class LabelStyle {

    private String color;
    private float scale;


    public LabelStyle (int argbColor, float scale) {
        this.color = String.format("%08x", Integer.rotateRight(Integer.reverseBytes(argbColor),8)); // ARGB to KML's AABBGGRR
        this.scale = scale;
    }


    public LabelStyle (
            @Element(name = "color", required = false) String color,
            @Element(name = "scale", required = false) String scale) {
        this.color = color;
        // A missing scale reads back as 1, the same value that getScale omits.
        this.scale = (scale != null) ? Float.parseFloat(scale) : 1;
    }


    @Element(name = "color", required = false)
    public String getColor () {
        return color;
    }


    @Element(name = "scale", required = false)
    public String getScale() {
        return (scale != 1) ? Float.toString(scale) : null;
    }

}
