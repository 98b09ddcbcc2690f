package pellera.skiapp.gpx;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * GPS link. Use this tag as a hypertext link to provide more information about the
 * waypoint or geocache (i.e. a corporate website).
 */
@Order(elements = { "text", "type" })
public class Link {

	/**
	 * URI of the hypertext document.
	 */
    @Attribute(name = "href", required = true)
	public String hrefUri;

	/**
	 * Text of hyperlink.
	 */
    @Element(name = "text", required = false)
	public String textofHyperlink;

	/**
	 * MIME type of content (image/jpeg)
	 */
    @Element(name = "type", required = false)
	public String mimeTypeOfContent;
}
