/*
 * Runnable that invalidates the given map view, making it redraw when run.
 */
package pellera.skiapp.views.map.osm;

final class MapViewInvalidator implements Runnable {

	private SkiappOsmMapView view;

	MapViewInvalidator(SkiappOsmMapView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.invalidate();
	}
}
