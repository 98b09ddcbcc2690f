/*
 * Wraps another osmdroid tile source and forwards every call to it unchanged, except the reported
 * tile size. That size is multiplied by the screen density relative to 150 dpi, so tiles are drawn
 * larger on dense screens.
 */
package pellera.skiapp.views.map.osm;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Wrapper that scales the tile size with the screen density.
 */
final class ScaledTileSource implements ITileSource {
    private final ITileSource source;
    private final float densityScale;
    
    /**
     * densityDpi is read once here, so the scale does not follow later display changes.
     */
    public ScaledTileSource(ITileSource source, Context context, float referenceDensity) {
        this.source = source;
        
        // Calculate scale based on screen density relative to 150dpi
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        float scale = densityDpi / 150.0f;
        // The scale is clamped at 1, so 120 dpi gives 1.0 while 320 dpi gives about 2.13.
        this.densityScale = Math.max(scale, 1.0f); // never scale tiles down
    }

    public ITileSource getSource() {
        return source;
    }

    @Override
    public Drawable getDrawable(InputStream aFileInputStream) throws BitmapTileSourceBase.LowMemoryException {
        return source.getDrawable(aFileInputStream);
    }

    @Override
    public Drawable getDrawable(String aFilePath) throws BitmapTileSourceBase.LowMemoryException {
        return source.getDrawable(aFilePath);
    }

    @Override
    public int getMaximumZoomLevel() {
        return source.getMaximumZoomLevel();
    }

    @Override
    public int getMinimumZoomLevel() {
        return source.getMinimumZoomLevel();
    }

    @Override
    public String getTileRelativeFilenameString(MapTile tile) {
        return source.getTileRelativeFilenameString(tile);
    }

    /**
     * A source reporting 256 pixels becomes (int)(256 * 2.133) = 546 at 320 dpi, with the fraction
     * truncated.
     */
    @Override
    public int getTileSizePixels() {
        // Scale the tile size based on screen density
        return (int)(source.getTileSizePixels() * densityScale);
    }

    @Override
    public String name() {
        return source.name();
    }

    @Override
    public int ordinal() {
        return source.ordinal();
    }

    @Override
    public String getCopyrightNotice() {
        return source.getCopyrightNotice();
    }
}
