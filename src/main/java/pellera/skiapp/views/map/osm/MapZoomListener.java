/*
 * Map listener that forwards each zoom event's new level to SkiappOsmMapView.applyZoomLevel and
 * ignores scrolling; both callbacks return true.
 */
package pellera.skiapp.views.map.osm;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

final class MapZoomListener implements MapListener {

	private SkiappOsmMapView view;

	MapZoomListener(SkiappOsmMapView view) {
		this.view = view;
	}

	@Override
	public boolean onScroll(ScrollEvent event) {
		return true;
	}

	@Override
	public boolean onZoom(ZoomEvent event) {
		SkiappOsmMapView.applyZoomLevel(view, event.getZoomLevel());
		return true;
	}

}
