/*
 * Maps one GPX point, used for both route and track points, to Simple XML while also being a
 * MonitoredTask built with a parent ProcessingMonitor. Latitude and longitude are attributes bound
 * through annotated getter/setter pairs. Everything else is an optional child element in a public
 * field, including course, speed and slope elements after the standard ones. Reading latitude
 * through getLatitude calls markProcessed, while getLatitudeSilent and getLongitude do not.
 */
package pellera.skiapp.gpx;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Output order is fixed here: the lat and lon attributes come first, then the standard elements,
 * with courseDeg, speedMetric and slopeDeg last.
 */
@Order(
	attributes={"lat", "lon"},
	elements={
		"ele","time","magvar","geoidheight",
		"name","cmt","desc","src","link",
		"sym","type","fix","sat","hdop","vdop","pdop","ageofdgpsdata","dgpsid",
		"courseDeg","speedMetric", "slopeDeg"
	}
)
public class Waypoint extends MonitoredTask {
	private double latitude;
	private double longitude;

	public Waypoint(ProcessingMonitor parentMonitor) {
		super(parentMonitor);
	}
	
	// Simple XML pairs this getter with setLatitude through the shared attribute name. Each read
	// through it calls markProcessed, including when the serializer writes lat.
	@Attribute(name="lat",required=true) 
	public double getLatitude() {
		markProcessed();
		return latitude;
	}
	
	// Returns the same latitude but skips markProcessed.
	public double getLatitudeSilent() {
		return latitude;
	}
	
	@Attribute(name="lon",required=true) 
	public double getLongitude() {
		return longitude;
	}
	
	@Attribute(name="lat",required=true) 
	public void setLatitude(double lat) {
		this.latitude = lat;
	}
	
	@Attribute(name="lon",required=true) 
	public void setLongitude(double lon) {
		this.longitude = lon;
	}
	
	@Element(name="ele",required=false) 
	public Float elevationMeters;
	
	@Element(name="time",required=false) 
	public Timestamp timestampZulu;
	
	@Element(name="name",required=false) 
	public String name;

	@Element(name="magvar",required=false) 
	public Float magneticVariationDegrees;

	@Element(name="geoidheight",required=false) 
	public Float heightOfGeoidMeters;
	
	@Element(name="cmt",required=false) 
	public String comment;

	@Element(name="desc",required=false) 
	public String description;

	@Element(name="src",required=false) 
	public String dataSource;

	@Element(name="sym",required=false) 
	public String gpsSymbolName;

	@Element(name="type",required=false) 
	public String waypointType;

	@Element(name="fix",required=false)
	public String fixType;
	
	@Element(name="sat",required=false) 
	public Integer satelitesUsedForFix;
	
	@Element(name="hdop",required=false) 
	public Float horizontalDilutionOfPrecision;

	@Element(name="vdop",required=false) 
	public Float verticalDilutionOfPrecision;

	@Element(name="pdop",required=false) 
	public Float positionDilutionOfPrecision;

	@Element(name="ageofdgpsdata",required=false) 
	public Float secondsSinceDgpsUpdate;

	@Element(name="dgpsid",required=false) 
	public Integer dgpsStationIdUsed;
	
	// Optional on read; when no link elements are present, the list keeps its empty initial value.
	@ElementList(entry="link",inline=true,required=false)
	public List<Link> externalInformationLinks = new ArrayList<Link>();

	@Element(name="courseDeg",required=false) 
	public Integer courseDegrees;
	
	@Element(name="speedMetric",required=false) 
	public Float metricSpeed;

	@Element(name="slopeDeg",required=false) 
	public Float slopeDegrees;
}
