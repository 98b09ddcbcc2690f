package pellera.skiapp.gpx;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

/**
 * Отрезок пути. Набор точек, соединённых отрезками прямой.
 */
public class TrackSegment {
	/**
	 * Points are direct trkpt children with no wrapper; an empty segment writes none.
	 */
	@ElementList(entry="trkpt", inline=true)
	public List<Waypoint> trackPoints = new ArrayList<Waypoint>();
}
