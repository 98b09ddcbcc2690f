/*
 * Maps a GPX track: optional descriptive fields and number, then inline link entries, then one
 * trkseg element per TrackSegment. Each segment holds its own trkpt points.
 */
package pellera.skiapp.gpx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Путь. Описывает пройденный путь
 */
@Order(elements={"name", "cmt", "desc", "src", "link", "number", "type", "trkseg"})
public class Track {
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
	
	// Unlike trackSegments, this list is optional on read. When a track has no link elements, the
	// list keeps its empty initial value instead of becoming null.
	@ElementList(entry="link",inline=true,required=false)
	public List<Link> externalInformationLinks = new ArrayList<Link>();

	@ElementList(entry="trkseg", inline=true)
	public List<TrackSegment> trackSegments = new ArrayList<TrackSegment>();
}
