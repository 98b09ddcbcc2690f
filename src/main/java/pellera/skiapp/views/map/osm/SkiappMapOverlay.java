/*
 * Overlay that draws the view's renderer on top of the map and restarts the view's animation on a
 * double tap.
 */
package pellera.skiapp.views.map.osm;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

final class SkiappMapOverlay extends Overlay {

	private SkiappOsmMapView view;

	public SkiappMapOverlay(SkiappOsmMapView view, Context context) {
		super(context);
		this.view = view;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Draws only once the view is ready and never in the shadow pass. The renderer runs twice,
		// first with the flag true and then false, and is told whether the map is animating.
		if (this.view.ready && !shadow) {
			this.view.renderer.draw(canvas, mapView.isAnimating(), true);
			this.view.renderer.draw(canvas, mapView.isAnimating(), false);
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent evt, MapView mapView) {
		this.view.restartAnimation();

		return true;
	}
}
