/*
 * Holds a KML LookAt viewpoint: the point looked at, given as longitude, latitude and altitude,
 * and the heading, tilt and range of the view. All six values are required both when writing and
 * when reading, and they are passed through unchanged. The caller must therefore supply them in
 * KML's units, degrees for the angles and meters for altitude and range.
 */
package pellera.skiapp.kml;

import org.simpleframework.xml.Element;

public class LookAt {

    private double longitude;
    private double latitude;
    private double altitude;
    private double heading;
    private double tilt;
    private double range;


    public LookAt (
            @Element(name = "longitude") double longitude,
            @Element(name = "latitude") double latitude,
            @Element(name = "altitude") double altitude,
            @Element(name = "heading") double heading,
            @Element(name = "tilt") double tilt,
            @Element(name = "range") double range) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.heading = heading;
        this.tilt = tilt;
        this.range = range;
    }


    @Element(name = "altitude")
    double getAltitude () {
        return altitude;
    }


    @Element(name = "heading")
    double getHeading () {
        return heading;
    }


    @Element(name = "latitude")
    double getLatitude () {
        return latitude;
    }


    @Element(name = "longitude")
    double getLongitude () {
        return longitude;
    }


    @Element(name = "range")
    double getRange () {
        return range;
    }


    @Element(name = "tilt")
    double getTilt () {
        return tilt;
    }

}
