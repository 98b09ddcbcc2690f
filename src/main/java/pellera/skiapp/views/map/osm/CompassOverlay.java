/*
 * Draws a fixed compass rose near the map's top-left corner as an osmdroid overlay. The
 * constructor renders two bitmaps once: a translucent disc with four outward ticks, and a
 * red-and-black needle with a white hub, both sized from the screen density. Each non-shadow draw
 * pass places them at a density-scaled offset after applying the projection's inverted
 * scale-rotate matrix, so the rose keeps its size and orientation while the map zooms or rotates.
 * The needle's rotation comes from initialRotation, which is the constant 0.
 */
package pellera.skiapp.views.map.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

public final class CompassOverlay extends Overlay {

    private static final Paint arrowPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * This is final and 0, so draw rotates the needle by 0 degrees and it points to the top of the
     * screen.
     */
    private final float initialRotation = 0;
    /**
     * Screen dpi divided by 150. Every pixel size in the bitmaps and the offsets is multiplied by
     * it.
     */
    private final float density;
    private final float baseRadius = 20f;

    private MapView mapView;
    private Bitmap circleBitmap;
    private float circleCenterX;
    private float circleCenterY;
    private Paint circlePaint = new Paint();
    private Bitmap arrowBitmap;
    private float arrowCenterX;
    private float arrowCenterY;

    /**
     * The offsets are in 150 dpi units. At 480 dpi (density 3.2) the rose's center lands 112 px
     * from the left and top edges.
     */
    private float offsetX = 35f;  // Distance from left edge
    private float offsetY = 35f;  // Distance from top edge



    private final Matrix matrix = new Matrix();

    public CompassOverlay(Context context, MapView mapView) {
        super();

        // Calculate density scale relative to 150dpi
        float density = (float) getDensityDpi(context) / 150.0f;
        this.density = density;
        this.mapView = mapView;

        // Create circle background
        Paint circlePaint1 = new Paint();
        circlePaint1.setColor(Color.WHITE);
        circlePaint1.setAntiAlias(true);
        circlePaint1.setStyle(Paint.Style.FILL);
        circlePaint1.setAlpha(200); // Semi-transparent

        Paint borderPaint = new Paint();
        borderPaint.setColor(Color.GRAY);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2);
        borderPaint.setAlpha(200);

        // Create circle bitmap
        int size = (int) (density * 50f);
        // Each bitmap is 50 density units square while the disc radius is 20, which leaves room
        // for the ticks. At density 3.2 the bitmap is 160 px and the radius is 64 px.
        int center = size / 2;

        this.circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        this.circleBitmap.setDensity(getDensityDpi(context));
        Canvas circleCanvas = new Canvas(this.circleBitmap);

        // Draw filled circle
        circleCanvas.drawCircle(center, center, baseRadius * density, circlePaint1);

        // Draw border
        circleCanvas.drawCircle(center, center, baseRadius * density, borderPaint);

        // Draw small arrows pointing outward
        for (int i = 0; i < 4; i++) {
            // Angles 0, 90, 180 and 270 put a tick at the top, right, bottom and left, following
            // polarToPoint's clockwise-from-up convention.
            float angle = i * 90f;
            drawArrow(circleCanvas, center, center, baseRadius * density, angle, borderPaint);
        }

        // Create north "arrow" bitmap
        Paint northPaint = new Paint();
        northPaint.setColor(0xFFA00000); // Dark red/maroon
        northPaint.setAntiAlias(true);
        northPaint.setStyle(Paint.Style.FILL);
        northPaint.setAlpha(220);

        Paint southPaint = new Paint();
        southPaint.setColor(Color.BLACK);
        southPaint.setAntiAlias(true);
        southPaint.setStyle(Paint.Style.FILL);
        southPaint.setAlpha(220);

        Paint centerPaint = new Paint();
        centerPaint.setColor(Color.WHITE);
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);
        centerPaint.setAlpha(220);

        // Create arrow bitmap
        size = (int) (density * 50f);
        center = size / 2;

        this.arrowBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        this.arrowBitmap.setDensity(getDensityDpi(context));
        Canvas arrowCanvas = new Canvas(this.arrowBitmap);

        Path northArrow = new Path();
        // The north triangle runs 17 units up from the hub and is 8 units wide at its base. The
        // south triangle mirrors it downward. The hub dot has a fixed 2 px radius that is not
        // scaled by density.
        northArrow.moveTo(center, center - 17*density); // Top of arrow
        northArrow.lineTo(center + 4*density, center);
        northArrow.lineTo(center - 4*density, center);
        northArrow.lineTo(center, center - 17*density);
        northArrow.close();

        arrowCanvas.drawPath(northArrow, northPaint);

        // Draw south black arrow
        Path southArrow = new Path();
        southArrow.moveTo(center, center + 17*density); // Bottom of arrow (pointing down)
        southArrow.lineTo(center + 4*density, center);
        southArrow.lineTo(center - 4*density, center);
        southArrow.lineTo(center, center + 17*density);
        southArrow.close();

        arrowCanvas.drawPath(southArrow, southPaint);

        // Draw small white center dot
        arrowCanvas.drawCircle(center, center, 2f, centerPaint);

        // Each pivot is half the bitmap size (integer division) minus half a pixel, so a 160 px
        // bitmap gives 79.5.
        this.circleCenterX = this.circleBitmap.getWidth() / 2 - 0.5f;
        this.circleCenterY = this.circleBitmap.getHeight() / 2 - 0.5f;
        this.arrowCenterX = this.arrowBitmap.getWidth() / 2 - 0.5f;
        this.arrowCenterY = this.arrowBitmap.getHeight() / 2 - 0.5f;
    }

    private static int getDensityDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Converts polar coordinates to cartesian coordinates.
     */
    private static Point polarToPoint(float centerX, float centerY, float radius, float degrees) {
        // Negating the angle and adding 90 makes 0 point up and angles grow clockwise: 0 gives
        // (cx, cy - r) and 90 gives (cx + r, cy). The center and the offset are each truncated to
        // int on their own.
        double radians = Math.toRadians(-degrees + 90); // Adjust so 0 degrees is up
        int pointX = (int) centerX + (int) (radius * Math.cos(radians));
        int pointY = (int) centerY - (int) (radius * Math.sin(radians));
        return new Point(pointX, pointY);
    }


    /**
     * Draws a small triangle whose base lies on the circle at the given angle, with its tip 5
     * density units further out. Rotating the canvas about that point by the same angle turns the
     * tip to face away from the center. save and restore keep the rotation out of later drawing.
     */
    private void drawArrow(Canvas canvas, float centerX, float centerY, float radius, float angle, Paint paint) {
        canvas.save();

        // Calculate arrow position on the circle
        Point arrowPoint = polarToPoint(centerX, centerY, radius, angle);

        // Rotate around the arrow position
        canvas.rotate(angle, arrowPoint.x, arrowPoint.y);

        // Draw small arrow pointing away from center
        Path arrow = new Path();
        arrow.moveTo(arrowPoint.x - 2*density, arrowPoint.y);
        arrow.lineTo(arrowPoint.x + 2*density, arrowPoint.y);
        arrow.lineTo(arrowPoint.x, arrowPoint.y - 5*density);
        arrow.close();

        canvas.drawPath(arrow, paint);

        canvas.restore();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // osmdroid calls draw once for a shadow pass and once for a normal pass. The rose is drawn
        // only in the normal pass, and not at all while the map is animating.
        if (shadow) {
            return;
        }
        float orientation = this.initialRotation;
        if (!Float.isNaN(orientation) && !mapView.isAnimating()) {
            mapView.getProjection().getScreenRect();
            Projection projection = this.mapView.getProjection();

            // Calculate position with offset from left/top
            float posX = this.offsetX * density;
            float posY = this.offsetY * density;

            // Draw circle background
            this.matrix.setTranslate(-this.circleCenterX, -this.circleCenterY);
            this.matrix.postTranslate(posX, posY);

            canvas.save();
            // Cancels the map's own scale and rotation on the canvas, so the bitmap is placed in
            // plain screen pixels.
            canvas.concat(projection.getInvertedScaleRotateCanvasMatrix());
            canvas.concat(this.matrix);
            canvas.drawBitmap(this.circleBitmap, 0.0F, 0.0F, arrowPaint);
            canvas.restore();

            // Draw arrow rotated according to orientation
            this.matrix.setRotate(orientation, this.arrowCenterX, this.arrowCenterY);
            this.matrix.postTranslate(-this.arrowCenterX, -this.arrowCenterY);
            this.matrix.postTranslate(posX, posY);

            canvas.save();
            canvas.concat(projection.getInvertedScaleRotateCanvasMatrix());
            canvas.concat(this.matrix);
            canvas.drawBitmap(this.arrowBitmap, 0.0F, 0.0F, arrowPaint);
            canvas.restore();
        }
    }
}
