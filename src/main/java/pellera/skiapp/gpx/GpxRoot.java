/*
 * Root "gpx" element in the GPX 1.1 namespace. Simple XML writes the version and creator
 * attributes first, then the metadata, wpt, rte and trk children in that order. Each list is
 * inline, so every item becomes a direct child of gpx.
 */
package pellera.skiapp.gpx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Order;
import org.simpleframework.xml.Root;

@Root(name = "gpx")
@Namespace(reference = "http://www.topografix.com/GPX/1/1")
@Order(attributes = { "version", "creator" }, elements = { "metadata", "wpt", "rte", "trk" })
public class GpxRoot {
    @Attribute(name = "creator", required = true)
	public String creatorSoftware;

	@Element(name = "metadata", required = false)
	public Metadata metadata;

	// Declared as required, so it must not be null when written; the constructor creates all three
	// lists empty.
	@ElementList(entry = "rte", required = true, inline = true)
	public List<Route> routes;

	@ElementList(entry = "trk", required = true, inline = true)
	public List<Track> tracks;

	// Fixed at "1.1" to match the namespace declared on the class.
	@Attribute(name = "version", required = true)
	public final String version = "1.1";

	@ElementList(entry = "wpt", required = true, inline = true)
	public List<Waypoint> waypoints;

	public GpxRoot(final String creatorSoftware) {
		super();
		this.waypoints = new ArrayList<Waypoint>();
		this.routes = new ArrayList<Route>();
		this.tracks = new ArrayList<Track>();
		this.creatorSoftware = creatorSoftware;
	}
}
