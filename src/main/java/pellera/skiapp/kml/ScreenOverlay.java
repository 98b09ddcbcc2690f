package pellera.skiapp.kml;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import org.simpleframework.xml.Element;

/**
 * KML ScreenOverlay, processed once its name is read. The description, rotationXY and size elements
 * are optional when parsing; a missing required element fails the read.
 */
public class ScreenOverlay extends MonitoredTask {

	private String                         name;
	private String                         description;
	private Icon                           icon;
	private ScreenOverlaySizeRotationXY    overlayXY;
	private ScreenOverlaySizeRotationXY    screenXY;
	private ScreenOverlaySizeRotationXY    rotationXY;
	private ScreenOverlaySizeRotationXY    size;

	/**
	 * Constructs a new ScreenOverlay instance.  When problems are encountered, they are reported to
	 * the ProcessingMonitor given
	 * 
	 * @param monitor Used to monitor state of input processing
	 * @param name The name of the screen overlay
	 * @param description The description of the screen overlay
	 * @param icon The icon to use
	 * @param overlayXY The x, y, units defining the point on the icon
	 * @param screenXY The x, y, units defining the point on the screen
	 * @param rotationXY The x, y, units defining the point for rotation
	 * @param size The size of the overlay
	 */
	public ScreenOverlay(ProcessingMonitor monitor,
			@Element(name="name")         String                      name,
			@Element(name="description",required=false)  String                      description,
			@Element(name="Icon")         Icon                        icon,
			@Element(name="overlayXY")    ScreenOverlaySizeRotationXY overlayXY,
			@Element(name="screenXY")     ScreenOverlaySizeRotationXY screenXY,
			@Element(name="rotationXY",required=false)   ScreenOverlaySizeRotationXY rotationXY,
			@Element(name="size",required=false)         ScreenOverlaySizeRotationXY size) {
		super(monitor);
		this.name        = name;
		this.description = description;
		this.icon        = icon;
		this.screenXY    = screenXY;
		this.overlayXY   = overlayXY;
		this.rotationXY  = rotationXY;
		this.size        = size;
	}

	@Element(name="description",required=false)
	public String getDescription() {
		return this.description;
	}

	@Element(name="Icon")
	public Icon getIcon() {
		return this.icon;
	}

	@Element(name="name")
	public String getName() {
		// Reading the name marks this overlay processed.
		markProcessed();
		return this.name;
	}

	@Element(name="overlayXY")
	public ScreenOverlaySizeRotationXY getOverlayXY() {
		return this.overlayXY;
	}

	@Element(name="rotationXY",required=false)
	public ScreenOverlaySizeRotationXY getRotationXY() {
		return this.rotationXY;
	}

	@Element(name="screenXY")
	public ScreenOverlaySizeRotationXY getScreenXY() {
		return this.screenXY;
	}

	@Element(name="size",required=false)
	public ScreenOverlaySizeRotationXY getSizeXY() {
		return this.size;
	}
}
