package pellera.skiapp.gpx;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Child elements are written year first, then license; the author is an attribute.
 */
@Order(elements = { "year", "license" })
public class Copyright {

	/**
	 * Copyright holder.
	 */
    @Attribute(name = "author", required = true)
	public String copyrightHolder;

	/**
	 * Link to external file containing license text.
	 */
    @Element(name = "license", required = false)
	public String linkToLicense;

	/**
	 * Year of copyright.
	 */
    @Element(name = "year", required = false)
	public Integer yearOfCopyright;
}
