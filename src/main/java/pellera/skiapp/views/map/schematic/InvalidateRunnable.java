/*
 * Wraps a schematic map view in a Runnable that calls its invalidate, so a Handler can schedule
 * redraws.
 */
package pellera.skiapp.views.map.schematic;

final class InvalidateRunnable implements Runnable {
    private SchematicMapView view;

    InvalidateRunnable(SchematicMapView view) {
        this.view = view;
    }

    @Override
    public final void run() {
        view.invalidate();
    }
}
