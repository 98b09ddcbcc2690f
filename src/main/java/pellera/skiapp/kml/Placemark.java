package pellera.skiapp.kml;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import org.simpleframework.xml.Element;

/**
 * Class representing a KML Placemark.  Contains convenience constructors for
 * creating non-parsed placemarks.  Marks itself as processed once its name
 * has been accessed.
 */
public class Placemark extends MonitoredTask {

	private String name;
	private int visibility;
	private String description;
	private Style style;
	private LineString lineString;
	private LookAt lookAt;
	private StyleMap styleMap;
	private String styleUrl;
	private Point point;

	/**
	 * Constructor when placemark does NOT have a reference to a style map
	 * and has line data
	 * 
	 * @param monitor
	 * @param name
	 * @param visibility
	 * @param description
	 * @param lookAt
	 * @param style
	 * @param lineString
	 */
	public Placemark(ProcessingMonitor monitor, String name, int visibility, String description, LookAt lookAt,	Style style, LineString lineString) {
		// Line-data constructor with a direct style: styleMap, styleUrl and point stay null.
		super(monitor);
		this.name   = name;
		this.visibility = visibility;
		this.description = description;
		this.lookAt = lookAt;
		this.style = style;
		this.lineString = lineString;		
	}

	/**
	 * Constructor when to be used when placemark does NOT have reference to a style, line only
	 * 
	 * @param monitor
	 * @param name
	 * @param visibility
	 * @param description
	 * @param lookAt
	 * @param styleMap
	 * @param lineString
	 */
	public Placemark(ProcessingMonitor monitor, String name, int visibility, String description, LookAt lookAt,	StyleMap styleMap, LineString lineString) {
		// Line-data constructor with a style map: style, styleUrl and point stay null.
		super(monitor);
		this.name   = name;
		this.visibility = visibility;
		this.description = description;
		this.lookAt = lookAt;
		this.styleMap = styleMap;
		this.lineString = lineString;		
	}

	/**
	 * Constructor for use when placemark HAS reference to style, point only
	 * 
	 * @param monitor
	 * @param name
	 * @param visibility
	 * @param description
	 * @param lookAt
	 * @param styleMap
	 * @param style
	 * @param point
	 */
	public Placemark(ProcessingMonitor monitor, String name, int visibility, String description, LookAt lookAt,	StyleMap styleMap, Style style, Point point) {
		super(monitor);
		this.name        = name;
		this.visibility  = visibility;
		this.description = description;
		this.lookAt      = lookAt;
		// The style map is kept only as a "#id" reference, so getStyleMap() returns null for this
		// instance. styleMap must not be null, and reading its id marks it processed.
		this.styleUrl    = ("#" + styleMap.getId());
		this.style       = style;
		this.point       = point;
	}


	/**
	 * Constructor to be used by parser
	 * 
	 * @param monitor
	 * @param name
	 * @param visibility
	 * @param description
	 * @param lookAt
	 * @param styleUrl
	 * @param style
	 * @param styleMap
	 * @param point
	 * @param lineString
	 */
	public Placemark(
			ProcessingMonitor monitor, 
			@Element(name="name")                String name, 
			@Element(name="visibility")          int visibility, 
			@Element(name="description",required=false)  String description, 
			@Element(name="LookAt",required=false)       LookAt lookAt, 
			@Element(name="styleUrl",required=false)     String styleUrl, 
			@Element(name="Style",required=false)        Style style,
			@Element(name="StyleMap",required=false)     StyleMap styleMap,
			@Element(name="Point",required=false)        Point point,
			@Element(name="LineString",required=false)   LineString lineString) {
		// Parser constructor. Only name and visibility must be present; every other element may
		// arrive as null.
		super(monitor);
		this.name        = name;
		this.visibility  = visibility;
		this.description = description;
		this.lookAt      = lookAt;
		this.styleUrl   = styleUrl;
		this.style       = style;
		this.styleMap    = styleMap;
		this.lineString  = lineString;
		this.point       = point;
	}

	@Element(name="description",required=false)
	public String getDescription() {
		return description;
	}

	@Element(name="LineString",required=false)
	public LineString getLineString() {
		return lineString;
	}

	@Element(name="LookAt",required=false)
	LookAt getLookAt() {
		return lookAt;
	}

	@Element(name="name")
	public String getName() {
		// Any read of the name counts as processing, including the serializer reading it to write
		// this element.
		markProcessed();
		return name;
	}

	@Element(name="Point",required=false)
	public Point getPoint() {
		return point;
	}

	@Element(name="Style",required=false)
	public Style getStyle() {
		return style;
	}

	@Element(name="StyleMap",required=false)
	public StyleMap getStyleMap() {
		return styleMap;
	}

	@Element(name="styleUrl",required=false)
	public String getStyleUrl() {
		return styleUrl;
	}

	@Element(name="visibility")
	public int getVisibility() {
		return visibility;
	}
}
