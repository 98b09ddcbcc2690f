/*
 * Custom Android view that draws a schematic track map and turns touch gestures into camera moves.
 * Incoming track data goes through update to the TrackMapView, which holds the camera and writes
 * the current viewport into the shared MapViewport. onDraw and the gesture handlers refit the
 * MapTransform to that viewport, and MapOverlayRenderer then draws it. Nothing is drawn or moved
 * until setReady(true) is called.
 */
package pellera.skiapp.views.map.schematic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import pellera.skiapp.AppSettings;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.export.TrackMapView;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.views.GraphOverlay;
import pellera.skiapp.views.map.MapOverlayRenderer;
import pellera.skiapp.views.map.MapSurface;
import pellera.skiapp.views.map.MapViewport;

public class SchematicMapView extends View implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, MapSurface {
    private final Context context;
    final TrackMapView motion;
    final MapViewport viewport;
    final MapTransform projection;
    private final MapOverlayRenderer renderer;
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Posted through redrawHandler to keep redrawing while onDraw finds the viewport still below
     * unit scale.
     */
    private final Runnable invalidateTask = new InvalidateRunnable(this);
    private final Handler redrawHandler = new Handler();
    /**
     * Set only through setReady; it gates drawing, scrolling and zooming.
     */
    boolean enabled;

    /**
     * onScroll only accepts events at or after this time, so moving it into the future blocks
     * panning.
     */
    private long lastEventTime;

    public SchematicMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        motion = new TrackMapView();
        viewport = new MapViewport();
        projection = new MapTransform();
        enabled = false;
        lastEventTime = System.currentTimeMillis();
        this.context = context;
        renderer = new MapOverlayRenderer(context, true);

        gestureDetector = new GestureDetectorCompat(this.context, this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        gestureDetector.setOnDoubleTapListener(this);
    }

    @Override
    public final void restartAnimation() {
        // Puts lastEventTime 500 ms ahead, so scrolls in the next half second are ignored while
        // the motion mode changes.
        lastEventTime = System.currentTimeMillis() + 500L;
        motion.cycleMode();
        invalidate();
    }

    @Override
    public final void update(SlotCursor cursor, TrackSegment segment, GraphOverlay overlay, TrackBuffer trackBuffer, UnitFormatter units, AppSettings settings, boolean resetCamera) {
        motion.setTrack(cursor, segment, resetCamera);
        renderer.setSources(cursor, segment, overlay, trackBuffer, units, settings);
        invalidate();
    }

    @Override
    public final void setReady(boolean ready) {
        enabled = ready;
    }

    @Override
    public final MapOverlayRenderer getRenderer() {
        return renderer;
    }

    @Override
    public final long getFrameInterval() {
        // A frame interval of 0 is reported because redraws are driven by invalidate and the
        // handler rather than a fixed rate.
        return 0L;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        restartAnimation();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true on down is what lets the GestureDetector go on to report scrolls and
        // double taps.
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (enabled) {

            long nowMs = System.currentTimeMillis();
            // The viewport is recomputed from the current time on every frame. Projection and
            // renderer data are refreshed only when a viewport comes back.
            MapViewport activeViewport = motion.computeViewport(nowMs, viewport, true);
            if (activeViewport != null) {
                int width = getWidth();
                int height = getHeight();
                projection.fitToBounds(viewport, width, height, 0.9f);
                // While the viewport scale stays below 1, another frame is requested 25 ms later
                // so the motion keeps updating without further input.
                if (viewport.scale < 1.0f) {
                    redrawHandler.postDelayed(invalidateTask, 25);
                }
                renderer.setMapData(viewport, projection, width, height);
            }

            //draw map
            canvas.drawColor(Color.DKGRAY);
            renderer.draw(canvas, false, false);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        long nowMs = System.currentTimeMillis();
        long elapsedMs = nowMs - lastEventTime;
        // The time check only takes effect after restartAnimation has pushed lastEventTime ahead.
        if (viewport.markerLayer != null && elapsedMs >= 0 && enabled) {
            lastEventTime = nowMs;
            projection.fitToBounds(viewport, getWidth(), getHeight(), 0.9f);

            // Because of the swapped axes, vertical pixel movement becomes a world X delta. Each
            // delta comes out as minus the pixel distance times the world-per-pixel scale, so 3 px
            // at 0.1 gives -0.3.
            float dx = projection.toWorldX(distanceY + projection.getHalfHeight()) - projection.getOriginX();
            float dy = projection.toWorldY(distanceX + projection.getHalfWidth()) - projection.getOriginY();
            // Moves shorter than half a pixel in world units are dropped, which avoids redrawing
            // for jitter.
            float dMin = projection.getScale() * 0.5f;
            if (dx * dx + dy * dy > dMin * dMin) {
                motion.panBy(dx, dy);
                MapViewport activeTopView = motion.computeViewport(nowMs, viewport, true);
                if (activeTopView != null) {
                    projection.fitToBounds(viewport, getWidth(), getHeight(), 0.9f);
                }
                invalidate();
            }
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Keep the parent from intercepting this view's touch events.
        getParent().requestDisallowInterceptTouchEvent(true);
        boolean result = scaleDetector.onTouchEvent(ev);
        // The gesture detector is called before result is read, so it sees every event even when
        // the scale detector already consumed it.
        result = gestureDetector.onTouchEvent(ev) || result;
        return super.onTouchEvent(ev) || result;
    }


}
