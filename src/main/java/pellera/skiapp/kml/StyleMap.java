package pellera.skiapp.kml;

import pellera.skiapp.monitor.MonitoredTask;
import pellera.skiapp.monitor.ProcessingMonitor;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Represents a style map structure, more or less as configured in kml files.
 * 
 */
public class StyleMap extends MonitoredTask {

	private String id;
	
	/**
	 * Inline Pair entries are read directly under StyleMap. The list starts empty and is public
	 * and mutable.
	 */
	@ElementList(inline=true,entry="Pair")
	public List<Pair> pairs = new ArrayList<Pair>();

	/**
	 * Constructs a new StyleMap instance.
	 * 
	 * @param monitor
	 * @param id The id attribute of the style map
	 */
	public StyleMap(ProcessingMonitor monitor, @Attribute(name="id",required=false) String id) {
		super(monitor);
		this.id = id;
	}

	@Attribute(name="id",required=false)
	public String getId() {
		// Also called by the Placemark point constructor to build its "#id" styleUrl, which marks
		// this map processed.
		markProcessed();
		return this.id;
	}
}
