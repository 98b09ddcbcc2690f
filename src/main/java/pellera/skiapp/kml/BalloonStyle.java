/*
 * Holds the text, text color and display mode of a KML balloon style, written and read by Simple
 * XML through the annotated getters and constructor.
 */
package pellera.skiapp.kml;

import org.simpleframework.xml.Element;

public class BalloonStyle {

    public static final String DISPLAY_MODE__DEFAULT = "default";

    private String text;
    private String textColor;
    private String displayMode;

    public BalloonStyle (String text, int textColor) {
        this.text = text;
        // Converts ARGB to KML's AABBGGRR: reverseBytes turns 0xFF112233 into 0x332211FF, and
        // rotating right by 8 bits gives 0xFF332211, printed as the eight hex digits "ff332211".
        this.textColor = String.format("%08x", Integer.rotateRight(Integer.reverseBytes(textColor),8));
        this.displayMode = DISPLAY_MODE__DEFAULT;
    }


    /**
     * Used by Simple XML when reading; the color string is kept exactly as read, without
     * conversion.
     */
    public BalloonStyle (
            @Element(name = "text", required = false) String text,
            @Element(name = "textColor", required = false) String textColor,
            @Element(name = "displayMode", required = false) String displayMode
    ) {
        this.text = text;
        this.textColor = textColor;
        this.displayMode = displayMode;
    }


    @Element(name = "displayMode", required = false)
    public String getDisplayMode () {
        return displayMode;
    }


    @Element(name = "text", required = false)
    public String getText () {
        return text;
    }


    @Element(name = "textColor", required = false)
    public String getTextColor () {
        return textColor;
    }

}
