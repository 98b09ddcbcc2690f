package pellera.skiapp.gpx;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;

/**
 * Both halves are written as required attributes.
 */
@Order(attributes = { "id", "domain" })
public class EMail {

	/**
	 * id half of email address
	 */
    @Attribute(name = "id", required = true)
	public String id;

	/**
	 * domain half of email address (gmail.com)
	 */
    @Attribute(name = "domain", required = true)
	public String domain;
}
