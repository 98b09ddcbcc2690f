/*
 * Models a KML LineString that is built either from ready coordinate text or from a flat array of
 * ECEF x, y, z values that is converted lazily. The first call to getCoordinates turns the array
 * into lines of longitude, latitude and, for extruded lines, altitude through GeoPoint2. It then
 * caches the text and drops the array.
 */
package pellera.skiapp.kml;

import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.GeoPoint2;

import org.simpleframework.xml.Element;

public class LineString {

    public static final String ALTITUDE_MODE__RELATIVE_TO_GROUND = "relativeToGround";

    private int extrude;
    private int tesselate;
    private String altitudeMode;
    private String coordinates;

    // temporary used for simpler building
    private double[] ecefXYZ;


    public LineString (
            @Element(name = "extrude") int extrude,
            @Element(name = "tesselate") int tesselate,
            @Element(name = "altitudeMode", required = false) String altitudeMode,
            @Element(name = "coordinates") String coordinates) {
        this.extrude = extrude;
        this.tesselate = tesselate;
        this.altitudeMode = altitudeMode;
        this.coordinates = coordinates;
    }


    /**
     * An extruded line gets tesselate 0 and no altitude mode and is written with altitudes;
     * otherwise tesselate is 1, the mode is relativeToGround and only longitude and latitude are
     * written.
     */
    public LineString (boolean extrude, double[] ecefXYZ) {
        this.extrude = extrude ? 1 : 0;
        this.tesselate = extrude ? 0 : 1;
        this.altitudeMode = extrude ? null : ALTITUDE_MODE__RELATIVE_TO_GROUND;
        this.ecefXYZ = ecefXYZ;
        this.coordinates = null;
    }


    @Element(name = "altitudeMode", required = false)
    public String getAltitudeMode () {
        return altitudeMode;
    }


    @Element(name = "coordinates")
    public String getCoordinates () {
        if ((coordinates == null) && (ecefXYZ != null)) {
            // A null altitude mode marks the extruded form, which is the only form that writes
            // altitude.
            boolean hasAltitude = altitudeMode == null;
            StringBuffer builder = new StringBuffer();
            // Only whole triplets count: an array of 7 values gives 2 points and its last value is
            // ignored.
            int length = ecefXYZ.length / 3;
            // One vector is reused for every point, with its fields overwritten before each
            // GeoPoint2 is built.
            Vec3d ecefVector = new Vec3d(0, 0, 0);
            for (int i = 0; i < length; ++i) {
                int index = i * 3;
                ecefVector.x = ecefXYZ[index++];
                ecefVector.y = ecefXYZ[index++];
                ecefVector.z = ecefXYZ[index];
                GeoPoint2 geoPoint = new GeoPoint2(ecefVector);
                builder.append(geoPoint.longitude);
                builder.append(',');
                builder.append(geoPoint.latitude);
                if (hasAltitude) {
                    builder.append(',');
                    builder.append(geoPoint.altitude);
                }
                // Each point ends with a newline, so two points give two lines of text.
                builder.append('\n');
            }
            coordinates = builder.toString();
            // Dropping the array makes later calls return the cached text; with neither text nor
            // array the method returns null.
            ecefXYZ = null;
        }
        return coordinates;
    }


    @Element(name = "extrude")
    public int getExtrude () {
        return extrude;
    }


    @Element(name = "tesselate")
    public int getTesselate () {
        return tesselate;
    }

}
