/*
 * A track sample with position, timestamp, width, height and mode. It also keeps a base altitude
 * taken from the position and a current altitude that toEcef uses in its place. Offsets set from
 * outside feed getSlope. Each record is stored as a version tag followed by the fields, and
 * readAll reads a count and then that many records.
 */
package pellera.skiapp;

import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.segment.Vec3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SkiPoint {
    public final GeoPoint2 position;
    public final long timestamp;
    public float width;
    public float height;
    public int mode;

    /**
     * Both altitudes start at the position altitude narrowed to float; setBaseAltitude moves both
     * of them, while setCurrentAltitude moves only the current one.
     */
    private float baseAltitude;
    private float currentAltitude;
    private float lateralOffset;
    private float verticalOffset;

    public SkiPoint(double latitude, double longitude, double altitude, long timestamp,
                    float width, float height, int mode) {
        this.position = new GeoPoint2(latitude, longitude, altitude);
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.mode = mode;
        this.baseAltitude = (float)this.position.altitude;
        this.currentAltitude = baseAltitude;
    }

    /**
     * Version 1 records have no mode and get mode 3; any version other than 1 or 2 throws
     * IOException.
     */
    private SkiPoint(DataInputStream dis) throws IOException {
        int version = dis.readInt();
        if( version == 1 ) {
            this.position = new GeoPoint2(dis);
            this.timestamp = dis.readLong();
            this.width = dis.readFloat();
            this.height = dis.readFloat();
            this.mode = 3;
        } else if( version == 2 ) {
            this.position = new GeoPoint2(dis);
            this.timestamp = dis.readLong();
            this.width = dis.readFloat();
            this.height = dis.readFloat();
            this.mode = dis.readInt();
        } else
            throw new IOException("Version "+version+" not supported.");

        this.baseAltitude = (float)this.position.altitude;
        this.currentAltitude = baseAltitude;
    }

    /**
     * A negative count makes the array allocation throw NegativeArraySizeException; write does not
     * emit this count.
     */
    public static SkiPoint[] readAll(DataInputStream dis) throws IOException {
        int n = dis.readInt();
        SkiPoint[] arr = new SkiPoint[n];
        for(int i = 0; i < n; ++i)
            arr[i] = new SkiPoint(dis);
        return arr;
    }

    public float getBaseAltitude() {
        return baseAltitude;
    }

    public int levelFor(SpeedCurve curve) {
        // Truncated ratio: 3 or more gives 4, 2 or less (negatives included) gives level + 1.
        // For example, 30 / 10 = 3 gives 4. A width of 0 with positive maxDistance gives
        // Integer.MAX_VALUE, so 4.
        int level = (int) (curve.maxDistance / width);
        if (level >= 3)
            return 4;
        if (level <= 2)
            return level + 1;
        return 0;
    }

    public Vec3d toEcef(Vec3d ret) {
        // use current altitude instead of the stored one
        double d = this.position.altitude;
        // The shared position is overwritten for the duration of the call and then restored, so
        // another thread reading position in the meantime sees the current altitude.
        this.position.altitude = currentAltitude;
        this.position.toEcef(ret);
        this.position.altitude = d;
        return ret;
    }

    public void setBaseAltitude(float altitude) {
        baseAltitude = altitude;
        currentAltitude = baseAltitude;
    }

    /**
     * Always writes version 2, including the mode, which the stream constructor reads back.
     */
    public void write(DataOutputStream dos) throws IOException {
        dos.writeInt(2); // version
        this.position.write(dos);
        dos.writeLong(this.timestamp);
        dos.writeFloat(this.width);
        dos.writeFloat(this.height);
        dos.writeInt(this.mode);
    }

    public float getCurrentAltitude() {
        return currentAltitude;
    }

    /**
     * Sets the altitude used by toEcef without changing the base altitude.
     */
    public void setCurrentAltitude(float currentAltitude) {
        this.currentAltitude = currentAltitude;
    }

    public Vec3d getEcef() {
        return toEcef(new Vec3d());
    }

    public void setLateralOffset(float localX) {
        this.lateralOffset = localX;
    }

    public float getLateralOffset() {
        return lateralOffset;
    }

    public void setVerticalOffset(float localY) {
        this.verticalOffset = localY;
    }

    /**
     * Divides the vertical offset by the height, with height raised to at least 0.1, and holds the
     * result to -3 through 3; height 0.05 and offset 0.5 give 0.5 / 0.1 = 5, clamped to 3.
     */
    public float getSlope() {
        float h = Math.max(this.height, 0.1f);
        float g = Math.min(this.verticalOffset / h, 3f);
        return Math.max(g, -3f);
    }
}
