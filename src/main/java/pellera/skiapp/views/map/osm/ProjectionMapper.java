/*
 * Maps local map coordinates to screen pixels and back for a single osmdroid projection. update
 * must run before any conversion. It places the viewport center and two corners on screen through
 * the projection, and stores the offsets on each side together with their halved reciprocals. Each
 * axis then becomes a piecewise linear map with separate factors on each side of the center,
 * chosen without a branch by the dx ± |dx| trick. zoomForSize uses the screen spans measured at
 * the end of update.
 */
package pellera.skiapp.views.map.osm;

import android.graphics.Point;

import pellera.skiapp.GeoPoint2;
import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.views.map.MapTransform;
import pellera.skiapp.views.map.MapViewport;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.Projection;

/**
 * Converts between map and screen coordinates.
 */
public class ProjectionMapper implements MapTransform {

    private final GeoPoint northWest = new GeoPoint(0,0);
    private final GeoPoint southEast = new GeoPoint(0,0);
    private final GeoPoint southEastCorner = new GeoPoint(0,0);
    private final Vec3d matrix = new Vec3d();
    private final GeoPoint2 tempPoint = new GeoPoint2();
    private final Point pixel = new Point();

    // screen coordinate conversions
    private int originX;
    private int originY;

    private float centerX, centerY;
    private float leftOffset, rightOffset;
    private float topOffset, bottomOffset;
    private float southEastDx, southEastDy;
    private float cornerDx, cornerDy;
    private float invLeftOffset, invRightOffset;
    private float invTopOffset, invBottomOffset;
    private float invSouthEastDx;
    private float invSouthEastDy;
    private float invCornerDx;
    private float invCornerDy;
    private float scale;
    private float spanX, spanY;
    private int zoom;

    /**
     * Returns half the reciprocal, which cancels the factor 2 in dx + |dx| inside the converters.
     * A zero input gives 0, so a collapsed side maps to the origin rather than dividing by zero.
     */
    private static float reciprocal(float v) {
        return v != 0 ? 0.5f / v : 0;
    }

    @Override
    public float getScale() {
        return scale;
    }

    @Override
    public float toScreenX(float worldX) {
        // For dx = 10 only the first term is non-zero, giving 10 / topOffset * southEastDx +
        // originX. For dx = -10 only the second term is non-zero, giving -10 / bottomOffset *
        // cornerDx + originX.
        float dx = worldX - centerY;
        float ax = Math.abs(dx);
        return (dx + ax) * invTopOffset * southEastDx
                + (dx - ax) * invBottomOffset * cornerDx
                + originX;
    }

    @Override
    public float toScreenY(float worldY) {
        // Uses the same scheme as toScreenX, with leftOffset and southEastDy above the center
        // value and rightOffset and cornerDy below it.
        float dy = worldY - centerX;
        float ay = Math.abs(dy);
        return (dy + ay) * invLeftOffset * southEastDy
                + (dy - ay) * invRightOffset * cornerDy
                + originY;
    }

    /**
     * Starts from the zoom seen in the last update. Each step down halves the needed ratio and
     * each step up doubles it, until the ratio is near 0.5 to 1, with zoom clamped to 0..18. The
     * 0.001 keeps a zero size from dividing by zero. Example: a 2000 px span over 900 px at zoom
     * 15 gives 2.22, then 1.11 at 14 and 0.56 at 13, so 13 is returned.
     */
    public int zoomForSize(float visibleWidth, float visibleHeight) {
        float kx = spanX / (visibleWidth + 0.001f);
        float ky = spanY / (visibleHeight + 0.001f);
        float scale = kx > ky ? kx : ky;
        int zoom = this.zoom;
        while (scale > 1.001f && zoom > 0) {
            zoom--;
            scale *= 0.5f;
        }
        while (scale < 0.499f && zoom < 18) {
            zoom++;
            scale *= 2.0f;
        }
        return zoom;
    }

    public void update(MapViewport mapViewport, Projection projection) {
        this.centerX = mapViewport.getCenterX();
        this.centerY = mapViewport.getCenterY();

        // These start as the viewport edges and are used as they are when the center lies outside
        // the visible box.
        float swx = mapViewport.right;
        float swy = mapViewport.left;
        float nex = mapViewport.bottom;
        float ney = mapViewport.top;

        this.matrix.set(this.centerX, this.centerY, 0);
        mapViewport.markerLayer.toGlobal(this.matrix);
        this.tempPoint.fromEcef(this.matrix);
        this.northWest.setCoords(this.tempPoint.latitude, this.tempPoint.longitude);
        // The scale is 2π times the global point's distance from its z axis, divided by the
        // world's pixel width at this zoom (tile size times 2^zoom). The result is global units
        // per screen pixel.
        double distance = Math.sqrt(this.matrix.x * this.matrix.x + this.matrix.y * this.matrix.y);
        this.scale = (float) (Math.PI * 2 * distance / (TileSystem.getTileSize() * Math.pow(2, projection.getZoomLevel())));

        BoundingBox boundingBox = projection.getBoundingBox();
        // When the center is on screen, the bounding box corners are converted into local
        // coordinates and replace the edge values. Otherwise the viewport edges are converted into
        // geographic corners instead.
        if (boundingBox.contains(this.northWest)) {
            this.southEastCorner.setCoords(boundingBox.getLatSouth(), boundingBox.getLonEast());
            this.tempPoint.longitude = boundingBox.getLonEast();
            this.tempPoint.latitude = boundingBox.getLatSouth();
            this.tempPoint.toEcef(this.matrix);
            mapViewport.markerLayer.toLocalPoint(this.matrix);
            swx = (float) this.matrix.x;
            nex = (float) this.matrix.y;
            this.southEast.setCoords(boundingBox.getLatNorth(), boundingBox.getLonWest());
            this.tempPoint.longitude = boundingBox.getLonWest();
            this.tempPoint.latitude = boundingBox.getLatNorth();
            this.tempPoint.toEcef(this.matrix);
            mapViewport.markerLayer.toLocalPoint(this.matrix);
            swy = (float) this.matrix.x;
            ney = (float) this.matrix.y;
        } else {
            this.matrix.set(swx, nex, 0);
            mapViewport.markerLayer.toGlobal(this.matrix);
            this.tempPoint.fromEcef(this.matrix);
            this.southEastCorner.setCoords(this.tempPoint.latitude, this.tempPoint.longitude);
            this.matrix.set(swy, ney, 0);
            mapViewport.markerLayer.toGlobal(this.matrix);
            this.tempPoint.fromEcef(this.matrix);
            this.southEast.setCoords(this.tempPoint.latitude, this.tempPoint.longitude);
        }

        // The center's pixel becomes the origin, and both corners are stored as pixel offsets from
        // it.
        projection.toPixels(this.northWest, this.pixel);
        this.originX = this.pixel.x;
        this.originY = this.pixel.y;

        projection.toPixels(this.southEast, this.pixel);
        this.southEastDx = this.pixel.x - this.originX;
        this.southEastDy = this.pixel.y - this.originY;

        projection.toPixels(this.southEastCorner, this.pixel);
        this.cornerDx = this.pixel.x - this.originX;
        this.cornerDy = this.pixel.y - this.originY;

        this.invCornerDx = reciprocal(this.cornerDx);
        this.invSouthEastDx = reciprocal(this.southEastDx);
        this.invCornerDy = reciprocal(this.cornerDy);
        this.invSouthEastDy = reciprocal(this.southEastDy);

        this.rightOffset = swx - this.centerX;
        this.bottomOffset = nex - this.centerY;
        this.leftOffset = swy - this.centerX;
        this.topOffset = ney - this.centerY;
        this.invTopOffset = reciprocal(this.topOffset);
        this.invBottomOffset = reciprocal(this.bottomOffset);
        this.invLeftOffset = reciprocal(this.leftOffset);
        this.invRightOffset = reciprocal(this.rightOffset);

        // These are the pixel distances between the viewport's bottom and top and between its
        // right and left, read later by zoomForSize.
        this.spanX = Math.abs(toScreenX(mapViewport.bottom) - toScreenX(mapViewport.top));
        this.spanY = Math.abs(toScreenY(mapViewport.right) - toScreenY(mapViewport.left));
        this.zoom = projection.getZoomLevel();
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public float getMapX() {
        return this.centerX;
    }

    public float getMapY() {
        return this.centerY;
    }

    /**
     * Inverse direction of toScreenY for a pixel row. The offset from originY is scaled back by
     * the corner deltas and local offsets, then added to centerX.
     */
    public float toScreenRow(float y) {
        float dy = y - this.originY;
        float ay = Math.abs(dy);
        return (dy + ay) * this.invCornerDy * this.rightOffset
                + (dy - ay) * this.invSouthEastDy * this.leftOffset
                + this.centerX;
    }

    /**
     * Inverse direction of toScreenX for a pixel column, returning a value around centerY.
     */
    public float toScreenColumn(float x) {
        float dx = x - this.originX;
        float ax = Math.abs(dx);
        return (dx + ax) * this.invCornerDx * this.bottomOffset
                + (dx - ax) * this.invSouthEastDx * this.topOffset
                + this.centerY;
    }
}
