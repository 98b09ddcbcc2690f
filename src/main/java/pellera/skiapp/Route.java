/*
 * The constructor builds frame from three unit axes: up points along the origin direction from the
 * earth centre, cs is perpendicular to up and the movement direction, and t completes the set.
 * toLocalPoint subtracts origin and applies the transpose, while toGlobal applies frame and then
 * adds origin.
 */
package pellera.skiapp;

import pellera.skiapp.segment.Matrix3;
import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.segment.Vec3f;

/**
 * Local coordinate frame at a geographic origin, oriented along the
 * movement direction and the surface normal; {@link #origin} is the ECEF point.
 */
public class Route {
    public final Vec3d origin;
    public final Matrix3 frame;

    public Route(Vec3d origin, Vec3f movementDirection, final Route parent) {
        this.origin = origin.copy();
        Vec3f up = new Vec3f(origin);
        up.normalize();
        Vec3f cs = up.cross(movementDirection);
        // A movement direction parallel to up, or of zero length, gives a zero cross product, so
        // the fallback uses up with its components rotated as the second direction.
        if( cs.lengthSquared() > 0 ) {
            cs.normalize();

            Vec3f t = cs.cross(up);
            t.normalize();
            this.frame = new Matrix3(t, cs, up );
        } else {
            Vec3f tmp = new Vec3f(up.y, up.z, up.x); // fallback axis when movement is parallel to up
            cs = up.cross(tmp);
            // The fallback also yields zero when up has three equal components, because rotating
            // them leaves the vector unchanged; that case throws an Error.
            if( cs.lengthSquared() > 0 ) {
                cs.normalize();

                Vec3f t = cs.cross(up);
                t.normalize();
                this.frame = new Matrix3(t, cs, up );
            } else
                throw new Error("unexpected state, directionZ=" + up + ", tmp="
                        + tmp + ", directionY=" + ", ecefOrigin="
                        + this.origin + ", movementDirection="
                        + movementDirection + ", fallbackCs=" + null);

        }
    }

    public void toLocal(Vec3f direction) {
        frame.transform(direction);
    }

    public void toLocalPoint(Vec3d v) {
        frame.transformTranspose(v.subtract(origin));
    }

    public void toGlobal(Vec3d v) {
        frame.transform(v);
        v.x += origin.x;
        v.y += origin.y;
        v.z += origin.z;
    }

    public String toString() {
        return "( o" + origin + ", m" + frame;
    }
}
