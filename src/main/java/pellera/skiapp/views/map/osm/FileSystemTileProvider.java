/*
 * Serves map tiles only from image files already in the osmdroid tile cache directory, and reports
 * no use of a data connection. The tile source sits in an AtomicReference, so a setTileSource call
 * from one thread is seen by the loader threads. A null source makes loadTileDrawable return null
 * and leaves the zoom limits at their defaults. Each loader comes from getTileLoader as a
 * DelegateTileLoader built with this provider.
 */
package pellera.skiapp.views.map.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

import app.tiles.TileSystem2;

/**
 * Tile provider that reads the tiles downloaded before from the osmdroid tile cache directory.
 */
public final class FileSystemTileProvider extends MapTileFileStorageProviderBase {

	private final AtomicReference<ITileSource> tileSource;

	public FileSystemTileProvider(
			final Context context, final IRegisterReceiver receiver,
			final ITileSource tileSource) {
		// Thread count and queue size come from the global osmdroid Configuration.
		super(receiver, Configuration.getInstance().getTileFileSystemThreads(),
				Configuration.getInstance().getTileFileSystemMaxQueueSize());
		this.tileSource = new AtomicReference<ITileSource>(tileSource);
	}

	/**
	 * Returns null when there is no tile source or the cache holds no readable file for the tile.
	 */
	static Drawable loadTileDrawable(FileSystemTileProvider provider, MapTile tile) {
		// Read once, so a concurrent setTileSource can't switch sources partway through one tile.
		final ITileSource tileSource = provider.tileSource.get();
		if (tileSource == null) {
			return null;
		}
		// The path is the cache directory, then the source's relative name for the tile, then
		// TILE_PATH_EXTENSION.
		final File file = new File(Configuration.getInstance().getOsmdroidTileCache(),
				tileSource.getTileRelativeFilenameString(tile)
						+ OpenStreetMapTileProviderConstants.TILE_PATH_EXTENSION);
		if (!file.exists()) {
			return null;
		}
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			final Bitmap bitmap = OsmMapTiles.decodeStream(inputStream);
			return bitmap != null ? new ExpirableTileDrawable(bitmap) : null;
		} catch (IOException e) {
			return null;
		} finally {
			if (inputStream != null)
				StreamUtils.closeStream(inputStream);
		}
	}

	/** Lets DelegateTileLoader reach the protected osmdroid TileLoader. */
	abstract class LoaderBase extends MapTileModuleProviderBase.TileLoader {
	}

	@Override
	protected Runnable getTileLoader() {
		return new DelegateTileLoader(this);
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	public int getMaximumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		// Without a source the range falls back to 0 through TileSystem2.getMaxZoom().
		return tileSource != null ? tileSource.getMaximumZoomLevel() : TileSystem2.getMaxZoom();
	}

	@Override
	public int getMinimumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		return tileSource != null ? tileSource.getMinimumZoomLevel() : 0;
	}

	@Override
	public void setTileSource(ITileSource tileSource) {
		this.tileSource.set(tileSource);
	}

	@Override
	protected String getName() {
		return "File System Cache Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "filesystem";
	}
}
