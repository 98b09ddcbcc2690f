package pellera.skiapp.views.map;

import pellera.skiapp.AppSettings;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.views.GraphOverlay;

/**
 * Abstraction for the map rendering surface.
 */
public interface MapSurface {

    /**
     * Sets the track data to show and redraws the map.
     */
    void update(SlotCursor cursor,
                TrackSegment segment,
                GraphOverlay overlay,
                TrackBuffer trackColors,
                UnitFormatter uf,
                AppSettings settings,
                boolean forceZoom);

    /**
     * Enables or disables updating the map position while drawing.
     * @param ready true if the map should follow the track
     */
    void setReady(boolean ready);

    /**
     * Restarts the viewport animation. SkiappOsmMapView also ignores scroll input for about 500 ms
     * afterwards, so map scrolls cannot override the restarted camera straight away.
     */
    void restartAnimation();

    /**
     * Redraws the map.
     */
    void invalidate();

    /**
     * Enables or disables the map view (View.setEnabled).
     */
    void setEnabled(boolean enabled);

    /**
     * @return interval in milliseconds
     */
    long getFrameInterval();

    /**
     * Renderer implementing the map overlay.
     * @return the renderer instance used for drawing overlays
     */
    MapOverlayRenderer getRenderer();
}
