/*
 * Double-precision 3D vector with public mutable components, offering distance, copying and
 * in-place subtraction.
 */
package pellera.skiapp.segment;

public final class Vec3d implements Cloneable {
    public double x, y, z;

    public Vec3d() {
        x = y = z = 0.0;
    }

    public Vec3d(final double nx, final double ny, final double nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    /**
     * Takes the square root of distanceSquared; comparisons can use distanceSquared directly and
     * skip the root.
     */
    public final double distance(final Vec3d o) {
        return Math.sqrt(distanceSquared(o));
    }

    public final Vec3d copy() {
        return new Vec3d(x, y, z);
    }

    public final void set(final double nx, final double ny, final double nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    public final double distanceSquared(final Vec3d vec) {
        final double dx = x - vec.x;
        final double dy = y - vec.y;
        final double dz = z - vec.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public final void setZero() {
        x = 0.0;
        y = 0.0;
        z = 0.0;
    }

    /**
     * Subtracts in place and returns this, so the receiver changes and calls can be chained.
     */
    public final Vec3d subtract(final Vec3d vector) {
        x -= vector.x;
        y -= vector.y;
        z -= vector.z;
        return this;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    public final void assign(final Vec3d o) {
        x = o.x;
        y = o.y;
        z = o.z;
    }

    @Override
    public final String toString() {
        // Each component is floored to three decimals, so 2.71828 prints 2.718 and -0.0001 prints
        // -0.001.
        return "( x = " + Math.floor(x * 1000) / 1000d + ", y = " + Math.floor(y * 1000) / 1000d + ", z = " + Math.floor(z * 1000) / 1000d + ")";
    }
}
