/*
 * Loads a tile from the archives, falling back to coarser zoom levels by halving x and y at each
 * step. The first tile found is scaled up to fill the request and tagged with a negative zoom
 * offset.
 */
package pellera.skiapp.views.map.osm;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;

public final class FileArchiveTileLoader extends FileArchiveTileProvider.LoaderBase {

	private FileArchiveTileProvider provider;

	protected FileArchiveTileLoader(FileArchiveTileProvider provider) {
		provider.super();
		this.provider = provider;
	}

	@Override
	public Drawable loadTile(final MapTileRequestState pState) {
		final MapTile tile = pState.getMapTile();
		Drawable drawable = null;

		int mapZoom = tile.getZoomLevel();
		int x = tile.getX();
		int y = tile.getY();
		// fall back to lower zoom levels and scale up the found tile
		for (int zoom = mapZoom; zoom >= 0 && drawable == null; zoom--) {
			Bitmap bitmap = provider.decodeTile(new MapTile(zoom, x, y));
			if (bitmap != null) {
				// Example: asking for z14 (100, 50) and finding z13 (50, 25) gives offs 1, so the
				// tile is magnified one level and tagged -1.
				int offs = tile.getZoomLevel() - zoom;
				if (offs > 0) {
					Bitmap scaled = OsmMapTiles.scaleBitmap(bitmap,
							tile.getX(), tile.getY(), offs);
					provider.context.getResources();
					drawable = new ExpirableTileDrawable(scaled, bitmap,
							30000L, -offs);
					// Bitmap filtering is off for the magnified tile.
					drawable.setFilterBitmap(false);
				} else {
					provider.context.getResources();
					drawable = new ExpirableTileDrawable(bitmap);
				}
			}
			x = x / 2;
			y = y / 2;
		}
		return drawable;
	}
}
