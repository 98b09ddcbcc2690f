/*
 * Holds a rectangle in local map coordinates, a scale, a layer that converts local points to
 * global ones, and marker frames. getCenterPoint turns the rectangle's midpoint into a geographic
 * point.
 */
package pellera.skiapp.views.map;

import pellera.skiapp.CombinedFrame;
import pellera.skiapp.Route;
import pellera.skiapp.GeoPoint2;
import pellera.skiapp.segment.Vec3d;

public final class MapViewport {
    public float left;
    public float right;
    public float top;
    public float bottom;

    public float scale;

    /**
     * Transforms between local map coordinates and global coordinates.
     */
    public Route markerLayer;

    public CombinedFrame[] markers;
    public CombinedFrame marker;

    private GeoPoint2 center;
    private Vec3d matrix;

    public float getCenterX() {
        return 0.5f * (left + right);
    }

    public float getCenterY() {
        return 0.5f * (top + bottom);
    }

    /**
     * Reuses one GeoPoint2 and one Vec3d across calls, so each call overwrites the point it
     * returned before. markerLayer must be set first.
     */
    public GeoPoint2 getCenterPoint() {
        float x = getCenterX();
        float y = getCenterY();
        if (center == null) {
            center = new GeoPoint2();
        }
        if (matrix == null) {
            matrix = new Vec3d();
        }
        matrix.set(x, y, 0);
        markerLayer.toGlobal(matrix);
        center.fromEcef(matrix);
        return center;
    }
}
