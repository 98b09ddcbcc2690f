package pellera.skiapp.kml;

import pellera.skiapp.GeoPoint2;
import pellera.skiapp.segment.Vec3d;

import org.simpleframework.xml.Element;

/**
 * Class capturing Point tag and contents.  Optimized for a single point in
 * a line string, so constructor takes an ECEF (x, y, z array), two indexes, and a percent
 * indicating offset relative to the two indexes.  Each index refers to an x coordinate,
 * other coordinates calculated based on total ecef array passed in
 *
 */
public class Point {

	private String coordinates;
	private double[]  ecefXYZ;
	private int point1Index;
	private int point2Index;
	private float interpolator;

	/**
	 * 
	 * @param coordinates longitude, latitude, altitude string
	 */
	public Point(@Element(name="coordinates") String coordinates) {
		this.coordinates = coordinates;
	}

	/**
	 * Constructor used when coordinate represents a latitude/longitude located some percentage
	 * inbetween a location in a line string
	 * 
	 * @param ecefXYZ The full ecef x, y, z array that represents the entire controlline
	 * @param point1Index  The first point in the ecefXYZ array represents x, y, z
	 * @param point2Index  The second point in the ecefXYZ array represent a second x, y, z in the same array
	 * @param interpolator The factor to use to interpolate at a position inbetween the two points
	 */
	public Point(double[] ecefXYZ, int point1Index, int point2Index, float interpolator) {
		this.ecefXYZ      = ecefXYZ;
		this.point1Index  = point1Index;
		this.point2Index  = point2Index;
		this.interpolator = interpolator;
		this.coordinates  = null;
	}

	/**
	 * Linearly interpolates a coordinate in between two points
	 * 
	 * @return longitude, latitude, altitude string for the interpolated point
	 */
	@Element(name="coordinates")
	public String getCoordinates() {
		// Computed at most once. After the first successful call the cached string is returned.
		if (this.coordinates == null) {
			if (this.ecefXYZ != null) {
				StringBuffer sb = new StringBuffer();
				// Each point takes three consecutive doubles. For example, index 2 reads x, y and
				// z at 6, 7 and 8.
				int index1 = this.point1Index * 3;
				int index2 = this.point2Index * 3;
				// Weights sum to 1. An interpolator of 0 gives point1, 1 gives point2, and 0.25
				// gives 75% point1 plus 25% point2.
				double v1   = (double)(1.0f - this.interpolator); 
				double v2   = (double)this.interpolator;
				Vec3d   p = new Vec3d(
						(this.ecefXYZ[index1]     * v1) + (this.ecefXYZ[index2]     * v2), 
						(this.ecefXYZ[index1 + 1] * v1) + (this.ecefXYZ[index2 + 1] * v2), 
						(this.ecefXYZ[index1 + 2] * v1) + (this.ecefXYZ[index2 + 2] * v2));
				GeoPoint2 gp2 = new GeoPoint2(p);
				sb.append(gp2.longitude).append(',').append(gp2.latitude).append(',').append(gp2.altitude);
				this.coordinates = sb.toString();
				// The shared array is released once the string is cached, so it is never read
				// again here.
				this.ecefXYZ = null;
			}
		}
		return this.coordinates;
	}
}
