/*
 * Holds an x/y pair with a unit string per axis, read from the x, y, xunits and yunits attributes
 * by the XML parser and written back through the matching getters.
 */
package pellera.skiapp.kml;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import org.simpleframework.xml.Attribute;

/**
 * Represents an x y value as well as the units for x and the units for y
 */
public class ScreenOverlaySizeRotationXY extends MonitoredTask {

	/**
	 * The constructor stores unit text as given, without checking it against these values.
	 */
	public  static final String UNITS_FRACTION = "fraction";
	public  static final String UNITS_PIXELS  = "pixels";

	private float  x;
	private float  y;
	private String xUnits;
	private String yUnits;

	@SuppressWarnings("javadoc")
	public ScreenOverlaySizeRotationXY(ProcessingMonitor monitor, @Attribute(name="x") float x, @Attribute(name="y") float y, 
			@Attribute(name="xunits") String xUnits, @Attribute(name="yunits") String yUnits) {
		super(monitor);
		this.x      = x;
		this.y      = y;
		this.xUnits = xUnits;
		this.yUnits = yUnits;
	}

	@Attribute(name="x")
	public float getX() {
		// Only reading x marks this task processed; the y and unit getters leave it unmarked.
		markProcessed();
		return this.x;
	}

	@Attribute(name="xunits")
	public String getXUnits() {
		return this.xUnits;
	}

	@Attribute(name="y")
	public float getY() {
		return this.y;
	}

	@Attribute(name="yunits")
	public String getYUnits() {
		return this.yUnits;
	}
}
