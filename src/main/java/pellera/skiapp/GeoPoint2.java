/*
 * Holds a latitude and longitude in degrees plus an altitude, and converts them to and from
 * earth-centred Cartesian coordinates on a model whose horizontal radius is 6378137 plus altitude
 * and whose polar-axis radius is 6356752.3142 plus altitude. toEcef maps a point onto that model,
 * and fromEcef inverts it with two Newton steps, so a round trip is approximate. distanceTo gives
 * a flat-earth estimate in metres. write and the stream constructor share a 24-byte layout of
 * three doubles.
 */
package pellera.skiapp;

import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.segment.Vec3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GeoPoint2 {
	public double latitude;
	public double longitude;
	public double altitude;
	
	public GeoPoint2() {
		this.latitude = 0;
		this.longitude = 0;
		this.altitude = 0;
	}
	
	public GeoPoint2(double latitude, double longitude, double altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}
	
	public GeoPoint2(Vec3d ecef) {
		fromEcef(ecef);
	}
	
	public GeoPoint2(DataInputStream dis) throws IOException {
		this.latitude = dis.readDouble();
		this.longitude = dis.readDouble();
		this.altitude = dis.readDouble();
	}

	/**
	 * Scales the latitude gap by the polar radius alone and the longitude gap by the equatorial
	 * radius plus mean altitude times a cosine factor, then combines the two with Pythagoras.
	 */
	public float distanceTo(GeoPoint2 other) {
		final float a2 = 6378137.0f, b2 = 6356752.3142f;
		float altitude = (float)(this.altitude + other.altitude) * 0.5f;
		float earthR = a2 + altitude;
		
		final double degToRad = Math.PI / 180;
		float dLat = Math.abs((float)(this.latitude - other.latitude));
		// Beyond a 5-degree latitude gap, the mean of the two cosines replaces the cosine of the
		// mean latitude; latitudes 0 and 60 give 0.75 rather than cos 30, about 0.866.
		if( dLat > 5f ) {
			// mean of the cosines of both latitudes
			float vmid = 0.5f * (float)(Math.cos(this.latitude * degToRad) + Math.cos(other.latitude * degToRad));
			earthR *= vmid;
		} else {
			// cosine of the mean latitude
			float vmid = (float)Math.cos((this.latitude + other.latitude) * degToRad * 0.5);
			earthR *= vmid;
		}
		
		float dLon = Math.abs((float)(this.longitude - other.longitude));
	    // Removes whole turns from the gap, so 370 becomes 10; the next line folds gaps over 180
	    // the short way round, so 350 also becomes 10.
	    float dLon360 = dLon - ((int)(dLon / 360f)) * 360f;
		float dLonRad = // deal with -180-180 and 0-360 wrap arounds
				dLon360 > 180 ? 360f - dLon360 : dLon360;
				
		float c = 0.01745329251994329577f;
		float dxMetres = dLat * c * b2;
		float dyMetres = dLonRad * c * earthR;
		float dist = (float)Math.sqrt(dxMetres*dxMetres+dyMetres*dyMetres);
		return dist;
	}
	
	/**
	 * Normalized vector pointing north along the surface at this point, in ECEF axes.
	 */
	public Vec3f toEcefVector(Vec3f ret) {
		final double a2 = 6378137.0, b2 = 6356752.3142;
		double latitudeRad = this.latitude * Math.PI / 180;
		double longitudeRad = this.longitude * Math.PI / 180;
		double sinTheta = Math.sin(latitudeRad);
		double cosTheta = Math.cos(latitudeRad);
		double negSinTheta = -sinTheta;
		
		// These are the northward tangent components of a sphere, scaled by the horizontal radius
		// for x and y and the polar radius for z before normalize; latitude 0 at longitude 0 gives
		// (0, 0, 1).
		ret.x = (float)(Math.cos(longitudeRad) * negSinTheta * (this.altitude + a2));
		ret.y = (float)(negSinTheta * Math.sin(longitudeRad) * (a2 + this.altitude));
		ret.z = (float)(cosTheta * (this.altitude + b2));
		ret.normalize();

		return ret;
	}
	
	public GeoPoint2 copy() {
		return new GeoPoint2(this.latitude, this.longitude, this.altitude);
	}
	
	public void write(DataOutputStream dos) throws IOException {
		dos.writeDouble(this.latitude);
		dos.writeDouble(this.longitude);
		dos.writeDouble(this.altitude);
	}
	
	/**
	 * calculate geodetic coordinates from earth center coordinates in ecef coordinates (x, y, z)
	 * @param c
	 */

	public void fromEcef(Vec3d c) {
		// z axis points from the earth center to the pole
	    double projR = Math.sqrt(c.x*c.x + c.y*c.y);
	    double longitude = Math.atan2(c.y, c.x); // not affected by altitude
	    
	    final double a = 6378137.0, b = 6356752.3142;
	    // Starts from the geocentric angle and zero altitude. Each pass is one Newton step on the
	    // z and radial residuals of the model toEcef uses, where j, k, l and m are their partial
	    // derivatives with respect to angle and altitude. Exactly two steps run, with no
	    // convergence test.
	    double thetaAtLatitudeE = Math.atan2(c.z, projR);

	    this.altitude = 0;
	    for(int iter = 0; iter < 2; ++iter) {
		    double sinThetaE = Math.sin(thetaAtLatitudeE);
		    double cosThetaE = Math.cos(thetaAtLatitudeE);
			double cz = c.z - (b + this.altitude) * sinThetaE;
			double cr = projR - (a + this.altitude) * cosThetaE;
		
		    double j = -(b + this.altitude) * cosThetaE;
		    double k = -sinThetaE;
		    double l = sinThetaE * (a + this.altitude);
		    double m = -cosThetaE;
		    // Holds the reciprocal of the Jacobian determinant, so both updates multiply instead
		    // of divide.
		    double denominator = 1.0 / (j * m - k * l);
		    thetaAtLatitudeE -= (m * cz - k * cr) * denominator;

		    this.altitude -= denominator * (j * cr - l * cz);
		}
		
		this.latitude = thetaAtLatitudeE * 180 / Math.PI;
		this.longitude = longitude * 180f / Math.PI;
		
		// only -180 .. +180 bounds
		this.latitude -= (this.latitude > 180) ? 360 : 0;
		this.latitude += (this.latitude < -180) ? 360 : 0;;
		this.longitude -= (this.longitude > 180) ? 360 : 0;
		this.longitude += (this.longitude < -180) ? 360 : 0;
	}

	public Vec3d toEcefPoint() {
		return toEcef(new Vec3d());
	}

	public Vec3d toEcef(Vec3d ret) {
		// The horizontal term uses 6378137 and the z term 6356752.3142, the same radii fromEcef
		// uses as a and b, so the two methods invert each other up to the Newton error.
		final double b2 = 6378137.0, a2 = 6356752.3142;
	    double latitudeRad = this.latitude * Math.PI / 180;
	    double longitudeRad = this.longitude * Math.PI / 180;
	    double rz = Math.sin(latitudeRad) * (a2 + this.altitude);
	    double rh = Math.cos(latitudeRad) * (b2 + this.altitude);
	    
	    ret.set(Math.cos(longitudeRad) * rh, Math.sin(longitudeRad) * rh, rz);
	    return ret;
	}

	public Vec3f newEcefVector() {
		return toEcefVector(new Vec3f());
	}

	@Override
	public Object clone() {
		GeoPoint2 copy = new GeoPoint2(this.latitude, this.longitude, this.altitude);
		return copy;
	}
	
	/**
	 * Compares the bit patterns of the doubles, so NaN equals NaN while 0.0 and -0.0 differ;
	 * hashCode hashes the same bits, so equal points share a hash.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GeoPoint2 other = (GeoPoint2) obj;
		if (Double.doubleToLongBits(this.altitude) != Double
				.doubleToLongBits(other.altitude))
			return false;
		if (Double.doubleToLongBits(this.latitude) != Double
				.doubleToLongBits(other.latitude))
			return false;
		if (Double.doubleToLongBits(this.longitude) != Double
				.doubleToLongBits(other.longitude))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(this.altitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.latitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(this.longitude);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Math.floor truncates toward negative infinity at 9 decimals for angles and 7 for altitude,
	 * so latitude -1.0000000005 prints as -1.000000001.
	 */
	@Override
	public String toString() {
		return "( lat = "+ Math.floor(this.latitude * 1e9) / 1e9 + 
				  ", lon = "+ Math.floor(this.longitude * 1e9) / 1e9 +
				  ", alt = " + Math.floor(this.altitude * 1e7) / 1e7 + ")";
	}
}
