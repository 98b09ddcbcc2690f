/*
 * Maps the GPX metadata element to public fields for Simple XML. Every child except the links is
 * optional, and links appear as repeated link elements directly under metadata, with no wrapper
 * element.
 */
package pellera.skiapp.gpx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements={"name", "desc", "author", "copyright", "link", "time", "keywords", "bounds"})
public class Metadata {
	@Element(name="name",required=false) 
	public String name;

	@Element(name="desc",required=false) 
	public String description;

	@Element(name="author",required=false)
	public Person fileAuthor;

	@Element(name="copyright",required=false)
	public Copyright fileCopyright;

	@Element(name="time", required=false)
	public Timestamp fileCreationTime;

	@ElementList(inline=true,entry="link")
	public List<Link> describedLocationLinks = new ArrayList<Link>();

	@Element(name="keywords",required=false)
	public String fileKeywords;

	@Element(name="bounds",required=false)
	public Bounds fileCoordinateExtent;

}
