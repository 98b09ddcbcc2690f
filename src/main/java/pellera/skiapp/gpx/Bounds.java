/*
 * Bounding box written into GPX metadata as the attributes minlat, minlon, maxlat and maxlon. It
 * starts as a single point and is widened with one waypoint at a time.
 */
package pellera.skiapp.gpx;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Order;

/**
 * Bounding box of waypoints.
 *
 */
@Order(attributes = { "minlat", "minlon", "maxlat", "maxlon" })
public class Bounds {
    @Attribute(name = "maxlat", required = true)
	public double maximumLatitude;
    @Attribute(name = "maxlon", required = true)
	public double maximumLongitude;
    @Attribute(name = "minlat", required = true)
	public double minimumLatitude;
    @Attribute(name = "minlon", required = true)
	public double minimumLongitude;

	public Bounds() {
        super();
	}

	// Starts as a zero-size box at the base point, so the first waypoint fixes all four limits.
	public Bounds(Waypoint base) {
        super();
        minimumLatitude = base.getLatitudeSilent();
        minimumLongitude = base.getLongitude();
        maximumLatitude = base.getLatitudeSilent();
        maximumLongitude = base.getLongitude();
	}

    // Widens each limit independently: a box spanning latitude 46 to 47 becomes 45.5 to 47 after a
    // waypoint at 45.5 is appended.
    public void append(Waypoint other) {
        minimumLatitude = Math.min(minimumLatitude, other.getLatitudeSilent());
        minimumLongitude = Math.min(minimumLongitude, other.getLongitude());
        maximumLatitude = Math.max(maximumLatitude, other.getLatitudeSilent());
        maximumLongitude = Math.max(maximumLongitude, other.getLongitude());
    }
}
