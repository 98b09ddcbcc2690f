/*
 * Maps a GPX route for Simple XML: optional text and number fields, then link entries and route
 * points written inline as repeated link and rtept elements.
 */
package pellera.skiapp.gpx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

@Order(elements={"name", "cmt", "desc", "src", "link", "number", "type", "rtept"})
public class Route {
	@Element(name="name",required=false) 
	public String name;
	
	@Element(name="cmt",required=false) 
	public String comment;

	@Element(name="desc",required=false) 
	public String description;

	@Element(name="src",required=false) 
	public String dataSource;

	@Element(name="number",required=false) 
	public Integer trackNumber;

	@Element(name="type",required=false) 
	public String trackType;
	
	@ElementList(entry="link",inline=true)
	public List<Link> externalInformationLinks = new ArrayList<Link>();

	// Route points reuse Waypoint, so each rtept carries the same lat/lon attributes and child
	// elements as any other waypoint.
	@ElementList(entry="rtept", inline=true)
	public List<Waypoint> routePoints = new ArrayList<Waypoint>();
}
