/*
 * Single-precision 3D vector with public mutable components; the double and Vec3d constructors
 * narrow to float, and normalize rescales in place using the private magnitude and scale.
 */
package pellera.skiapp.segment;

public final class Vec3f implements Cloneable {
    public float x, y, z;

    public Vec3f() {
        x = y = z = 0f;
    }

    public Vec3f(final double nx, final double ny, final double nz) {
        x = (float) nx;
        y = (float) ny;
        z = (float) nz;
    }

    public Vec3f(final float fx, final float fy, final float fz) {
        x = fx;
        y = fy;
        z = fz;
    }

    public Vec3f(final Vec3d vec) {
        x = (float) vec.x;
        y = (float) vec.y;
        z = (float) vec.z;
    }

    private void scale(final float f) {
        x *= f;
        y *= f;
        z *= f;
    }

    private float magnitude() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public final float lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * Returns a new vector holding this × v without changing either operand; the x axis crossed
     * with the y axis gives (0, 0, 1).
     */
    public final Vec3f cross(final Vec3f v) {
        return new Vec3f(y * v.z - z * v.y,
                z * v.x - x * v.z,
                x * v.y - y * v.x);
    }

    public final void set(final float nx, final float ny, final float nz) {
        x = nx;
        y = ny;
        z = nz;
    }

    /**
     * Ignores z, giving the squared length of the horizontal part.
     */
    public final float xyLengthSquared() {
        return x * x + y * y;
    }

    public final void normalize() {
        final float norm = magnitude();
        // A zero vector is left unchanged instead of dividing by zero; for (3, 4, 0) the norm is 5
        // and the result is (0.6, 0.8, 0).
        if (norm > 0.0) {
            scale(1.0f / norm);
        }
    }

    @Override
    public final Object clone() {
        return new Vec3f(x, y, z);
    }

    @Override
    public final String toString() {
        return "( x = " + (float) Math.floor(x * 1000) / 1000f + ", y = " + (float) Math.floor(y * 1000) / 1000f + ", z = " + (float) Math.floor(z * 1000) / 1000f + ")";
    }
}
