/*
 * Turns pinch gestures into zoom steps on the owning SchematicMapView, then refits its projection
 * to the recomputed viewport and redraws.
 */
package pellera.skiapp.views.map.schematic;

import android.view.ScaleGestureDetector;

import pellera.skiapp.views.map.MapViewport;

final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private SchematicMapView view;

    ScaleListener(SchematicMapView view) {
        this.view = view;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float scaleFactor = scaleGestureDetector.getScaleFactor();
        // The gesture factor is inverted, so spreading the fingers (factor 1.25) passes 0.8 to
        // zoomBy. A zero factor becomes 1 to avoid dividing by zero.
        if (scaleFactor != 0) {
            scaleFactor = 1 / scaleFactor;
        } else {
            scaleFactor = 1;
        }
        // Zooming is ignored until there is a marker layer and the view has been marked ready.
        if (view.viewport.markerLayer != null && view.enabled) {
            view.motion.zoomBy(scaleFactor);
            long nowMs = System.currentTimeMillis();
            MapViewport activeTopView = view.motion.computeViewport(nowMs, view.viewport, true);
            if (activeTopView != null) {
                view.projection.fitToBounds(view.viewport, view.getWidth(), view.getHeight(), 0.9f);
            }
            view.invalidate();
        }
        return true;
    }
}
