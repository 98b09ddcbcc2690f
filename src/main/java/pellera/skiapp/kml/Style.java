package pellera.skiapp.kml;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Class represents style objects found in KML files.
 * 
 */
public class Style extends MonitoredTask {

	private String       id;
	private LineStyle    lineStyle;
	private IconStyle    iconStyle;
	private LabelStyle   labelStyle;
	private BalloonStyle balloonStyle;

	/**
	 * Convenience constructor when doing non-parsed style object. Marks itself as processed
	 * once the id has been accessed.
	 * 
	 * @param monitor
	 * @param id
	 * @param lineStyle
	 */
	public Style(ProcessingMonitor monitor, String id, LineStyle lineStyle) {
		// Only the id and line style are set; icon, label and balloon styles stay null.
		super(monitor);
		this.id = id;
		this.lineStyle = lineStyle;
	}

	/**
	 * Parser constructor. Every part is optional, so the id and all sub-styles may be null.
	 */
	@SuppressWarnings("javadoc")
	public Style(ProcessingMonitor monitor, 
			@Attribute(name="id",required=false) 	   String id,
			@Element(name="LineStyle",required=false)  LineStyle lineStyle,
			@Element(name="IconStyle",required=false)  IconStyle iconStyle,
			@Element(name="LabelStyle",required=false) LabelStyle labelStyle,
			@Element(name="BalloonStyle",required=false) BalloonStyle balloonStyle) {
		super(monitor);
		this.id           = id;
		this.lineStyle    = lineStyle;
		this.iconStyle    = iconStyle;
		this.labelStyle   = labelStyle;
		this.balloonStyle = balloonStyle;
	}

	@Element(name="BalloonStyle",required=false)
	public BalloonStyle getBalloonStyle() {
		return this.balloonStyle;
	}

	@Element(name="IconStyle",required=false)
	public IconStyle getIconStyle() {
		return this.iconStyle;
	}

	@Attribute(name="id",required=false)
	public String getId() {
		// Reading the id marks this style processed.
		markProcessed();
		return this.id;
	}

	@Element(name="LabelStyle",required=false)
	public LabelStyle getLabelStyle() {
		return this.labelStyle;
	}

	@Element(name="LineStyle",required=false)
	public LineStyle getLineStyle() {
		return this.lineStyle;
	}

	/**
	 * The ID to set
	 * 
	 * @param id the id to set
	 */
	public void setId(String id) {
		// Changing the id does not mark the style processed.
		this.id = id;
	}
}
