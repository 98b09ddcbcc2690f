/*
 * Runs an osmdroid map whose camera is driven by a track animator. While ready, each draw asks the
 * animator for the viewport, then recenters and rezooms osmdroid to match, refreshes the shared
 * ProjectionMapper and hands both to the overlay renderer. User pans arrive in scrollTo and pinch
 * zooms in applyZoomLevel, and both turn them into animator pan and zoom calls. nestedCount marks
 * re-entry from the view's own camera changes, so those changes are not fed back to the animator.
 * setup adds the overlays, the zoom listener and the tile storage.
 */
package pellera.skiapp.views.map.osm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import pellera.skiapp.AppSettings;
import pellera.skiapp.GeoPoint2;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.export.TrackMapView;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.segment3.SlotCursor;
import pellera.skiapp.segment3.TrackSegment;
import pellera.skiapp.views.GraphOverlay;
import pellera.skiapp.views.map.MapOverlayRenderer;
import pellera.skiapp.views.map.MapSurface;
import pellera.skiapp.views.map.MapViewport;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.IStyledTileSource;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class SkiappOsmMapView extends MapView implements MapSurface {

    private static boolean sInitialized;

    final TrackMapView animator = new TrackMapView();
    final MapViewport viewport = new MapViewport();
    final ProjectionMapper projectionMapper = new ProjectionMapper();

    private final Context context;
    private final Point pixelPoint = new Point();
    private final GeoPoint centerPoint = new GeoPoint(0, 0);
    private final Runnable redrawTask = new MapViewInvalidator(this);
    private final Handler handler = new Handler();

    final MapOverlayRenderer renderer;
    private SkiappMapOverlay locationOverlay;

    /**
     * Gates all animator-driven work in dispatchDraw, scrollTo and applyZoomLevel. While it is
     * false the view acts as a plain osmdroid map.
     */
    boolean ready = false;
    private boolean zoomChanged = false;
    /**
     * Depth of the draw, scroll and zoom handling currently running. A value above 1 inside
     * scrollTo or applyZoomLevel means the call came from this view's own setCenter or setZoom.
     */
    int nestedCount = 0;
    /**
     * True only while a touch event is being dispatched, so applyZoomLevel reacts only to user
     * zooms.
     */
    boolean touching = false;
    /**
     * scrollTo acts only when now minus this value is not negative.
     */
    private long lastScrollTime = System.currentTimeMillis();

    public SkiappOsmMapView(Context context, AttributeSet attrs) {
        this(context, null, null, attrs);
    }

    private SkiappOsmMapView(Context context, MapTileProviderBase aTileProvider,
                             Handler tileRequestCompleteHandler, AttributeSet attributeSet) {
        super(context, new SkiappTileProviderArray(context, createTileSource(context, attributeSet)), null,
                attributeSet);
        this.context = context;
        this.renderer = new MapOverlayRenderer(context, false);
    }

    /**
     * An unknown tilesource name falls back to the default source. A non-null result is wrapped in
     * ScaledTileSource for density scaling.
     */
    private static ITileSource createTileSource(Context context, AttributeSet attributeSet) {
        ITileSource tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;
        if (attributeSet != null) {
            String tileSourceName = attributeSet.getAttributeValue(null, "tilesource");
            if (tileSourceName != null) {
                try {
                    tileSource = TileSourceFactory.getTileSource(tileSourceName);
                } catch (final IllegalArgumentException e) {
                    tileSource = TileSourceFactory.DEFAULT_TILE_SOURCE;
                }
            }
        }
        if (attributeSet != null && tileSource instanceof IStyledTileSource<?>) {
            String style = attributeSet.getAttributeValue(null, "style");
            if (style != null) {
                ((IStyledTileSource<?>) tileSource).setStyle(style);
            }
        }
        // Apply density scaling to tiles
        if (tileSource != null) {
            tileSource = new ScaledTileSource(tileSource, context, 150f);
        }
        return tileSource;
    }

    /**
     * Scales the animated viewport to a zoom level set by touch input.
     */
    static void applyZoomLevel(SkiappOsmMapView view, int zoomLevel) {
        // Computes the zoom for the animated viewport and compares it with the requested level.
        // Each level of difference halves or doubles the factor: a computed 13 against a requested
        // 15 passes 0.25 to zoomBy.
        view.nestedCount += 1;
        if (view.nestedCount <= 1 && view.touching && view.ready) {
            long now = System.currentTimeMillis();
            if (view.animator.computeViewport(now, view.viewport, true) != null) {
                view.projectionMapper.update(view.viewport, view.getProjection());
                int zoom = view.projectionMapper.zoomForSize(view.getVisibleWidth(), view.getVisibleHeight());
                if (zoom != zoomLevel) {
                    float factor = 1.0f;
                    while (zoom < zoomLevel) {
                        zoom++;
                        factor *= 0.5f;
                    }
                    while (zoom > zoomLevel) {
                        zoom--;
                        factor *= 2.0f;
                    }
                    view.animator.zoomBy(factor);
                }
            }
        }
        view.nestedCount -= 1;
    }

    final float getVisibleWidth() {
        // Fitting against 90% of the view leaves a margin around the track.
        return getWidth() * 0.9f;
    }

    final float getVisibleHeight() {
        return getHeight() * 0.9f;
    }

    @Override
    public final void restartAnimation() {
        // Moving lastScrollTime 500 ms ahead makes scrollTo's delta negative for that time, so
        // scroll calls caused by the restart are not taken as user pans.
        this.lastScrollTime = System.currentTimeMillis() + 500;
        this.animator.cycleMode();
        invalidate();
    }

    public final void setup(AppSettings settings, StorageLocations storageLocations) {
        // The location overlay is added before the compass, so the compass is drawn over it. The
        // package name becomes osmdroid's user agent for tile downloads.
        this.setMapListener(new MapZoomListener(this));

        locationOverlay = new SkiappMapOverlay(this, this.context);
        this.getOverlays().add(locationOverlay);

        // Add compass overlay
        CompassOverlay compassOverlay = new CompassOverlay(this.context, this);
        compassOverlay.setEnabled(true);
        this.getOverlays().add(compassOverlay);

        String packageName = this.context.getPackageName();
        Configuration.getInstance().setUserAgentValue(packageName);

        MapTileProviderBase tileProvider = this.getTileProvider();
        FileArchiveTileProvider fileProvider = null;
        // Storage directories reach the file-archive provider only when the tile provider is a
        // SkiappTileProviderArray.
        if (tileProvider instanceof SkiappTileProviderArray) {
            fileProvider = ((SkiappTileProviderArray) tileProvider).getFileProvider();
        }
        if (fileProvider != null) {
            fileProvider.setStorageDirs(storageLocations);
        }

        this.setBuiltInZoomControls(false);
        this.setMultiTouchControls(true);
        this.setUseDataConnection(true);
    }

    @Override
    public final void update(SlotCursor markerSlots, TrackSegment segment, GraphOverlay overlay, TrackBuffer trackColors, UnitFormatter formatter, AppSettings settings, boolean forceZoom) {
        boolean result = this.animator.setTrack(markerSlots, segment, forceZoom);
        // zoomChanged stays true only if setTrack returned true.
        zoomChanged &= result;
        renderer.setSources(markerSlots, segment, overlay, trackColors, formatter, settings);
        this.invalidate();
    }

    @Override
    public final void setReady(boolean r) {
        if (ready != r) {
            ready = r;
        }
    }

    @Override
    public final MapOverlayRenderer getRenderer() {
        return renderer;
    }

    @Override
    public final long getFrameInterval() {
        return 2000;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (ready) {
            this.nestedCount += 1;
            long now = System.currentTimeMillis();
            MapViewport mapViewport = this.animator.computeViewport(now, this.viewport, true);
            if (mapViewport != null) {
                // osmdroid is recentered on the viewport's geographic center before the mapper is
                // refreshed, because the mapper reads the projection.
                GeoPoint2 center = this.viewport.getCenterPoint();
                this.centerPoint.setCoords(center.latitude, center.longitude);
                this.getController().setCenter(centerPoint);
                this.projectionMapper.update(this.viewport, this.getProjection());
                // While the viewport scale is below 1, each such frame posts redrawTask again
                // after 25 ms.
                if (this.viewport.scale < 1) {
                    this.handler.postDelayed(this.redrawTask, 25);
                }

                int zoom = this.projectionMapper.zoomForSize(getVisibleWidth(), getVisibleHeight());
                int osmZoom = this.getProjection().getZoomLevel();
                // The minimum zoom trails the fitted zoom by two levels and never drops below 3: a
                // fitted 14 gives 12, and a fitted 4 gives 3.
                int minZoom = Math.max(3, zoom - 2);
                this.setMinZoomLevel(minZoom);
                if (zoom != osmZoom) {
                    this.getController().setZoom(zoom);
                    this.zoomChanged = true;
                    // A new zoom changes the projection, so the mapper is refreshed again before
                    // the renderer reads it.
                    this.projectionMapper.update(this.viewport, this.getProjection());
                }
                this.renderer.setMapData(this.viewport, projectionMapper, this.getWidth(), this.getHeight());
            } else {
                // With no viewport, the minimum zoom falls back to 3, and a map zoomed out below 3
                // is raised to it.
                this.setMinZoomLevel(3);
                if (this.getZoomLevel() < 3) {
                    this.getController().setZoom(3);
                }
            }
            this.nestedCount -= 1;
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // touching is cleared right after the synchronous dispatch, so only callbacks run during
        // the dispatch see it set.
        this.touching = true;
        boolean result = super.dispatchTouchEvent(motionEvent);
        this.touching = false;
        return result;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Prevents parent views such as scroll containers from taking over the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onTouchEvent(event);
    }

    @Override
    public void scrollTo(int x, int y) {
        this.nestedCount += 1;

        // ignore scrolling shortly after an animation restart
        long now = System.currentTimeMillis();
        long delta = now - this.lastScrollTime;
        if (this.viewport.markerLayer != null && delta >= 0 && this.ready) {
            this.lastScrollTime = now;
            // The scroll offsets refer to the top-left corner in Mercator pixels. Adding half the
            // view size gives the screen center, which is converted to a screen pixel and then to
            // local map offsets from the current center.
            int dx = x + getWidth() / 2;
            int dy = y + getHeight() / 2;
            Projection proj = this.getProjection();
            proj.toPixelsFromMercator(dx, dy, this.pixelPoint);
            this.projectionMapper.update(this.viewport, this.getProjection());
            float dx2 = projectionMapper.toScreenRow(this.pixelPoint.y) - projectionMapper.getMapX();
            float dy2 = projectionMapper.toScreenColumn(this.pixelPoint.x) - projectionMapper.getMapY();
            // Moves smaller than half a pixel's worth of map units are ignored, as are any made
            // while nestedCount shows re-entry.
            float border = 0.5f * projectionMapper.getScale();
            if (dx2 * dx2 + dy2 * dy2 > border * border && this.nestedCount <= 1) {
                this.animator.panBy(dx2, dy2);
                MapViewport mapViewport = this.animator.computeViewport(now, this.viewport, true);
                if (mapViewport != null) {
                    projectionMapper.update(this.viewport, proj);
                }
            }
            // Resets the scroll so the projection origin, which is the viewport center, sits in
            // the middle of the view. With a width of 1080, x becomes the origin's Mercator x
            // minus 540.
            proj.toMercatorPixels(projectionMapper.getOriginX(), projectionMapper.getOriginY(), this.pixelPoint);
            x = pixelPoint.x - getWidth() / 2;
            y = pixelPoint.y - getHeight() / 2;
        }
        this.nestedCount -= 1;
        super.scrollTo(x, y);
    }
}
