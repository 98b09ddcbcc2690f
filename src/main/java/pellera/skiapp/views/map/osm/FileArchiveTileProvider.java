/*
 * Map tile module that serves tiles from archive files found under the app's cache and track
 * directories, never using the network. Setting the directories or a media mount change starts a
 * background scan, and tile loads wait until it finishes. The scan swaps in a new archive array
 * under the object lock, closes the previous archives and posts to the handler. Loader threads
 * then query each archive in order, and the first one holding the tile wins.
 */
package pellera.skiapp.views.map.osm;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.StreamUtils;

import app.tiles.TileSystem2;
import pellera.skiapp.segment.StorageLocations;

public final class FileArchiveTileProvider extends MapTileFileStorageProviderBase {
	
	final Context context;
	private final AtomicReference<ITileSource> tileSource;
	/**
	 * Index 0 is the cache directory and index 1 the track directory; ArchiveScanTask reads
	 * exactly these two slots.
	 */
	final File[] storageDirs = new File[2];
	private Handler handler;
	/**
	 * Volatile because the scan thread writes it while loader threads poll it.
	 */
	volatile boolean scanning;
	/**
	 * Stays null until the first scan publishes; read and replaced only through the synchronized
	 * accessors.
	 */
	private ArchiveHandle[] archives;
	private boolean detached;

	public FileArchiveTileProvider(
			final Context context, final IRegisterReceiver receiver,
			final ITileSource tileSource) {
		super(receiver, 1, Configuration.getInstance()
				.getTileFileSystemMaxQueueSize());
		this.tileSource = new AtomicReference<ITileSource>();
		this.context = context;
		this.tileSource.set(tileSource);
	}

	public final void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public final void setStorageDirs(StorageLocations locations) {
		storageDirs[0] = locations.cacheDir();
		storageDirs[1] = locations.trackDir();
		startScan();
	}

	@Override
	public final void detach() {
		// Set before closing so that a scan finishing later closes its new archives instead of
		// publishing them.
		detached = true;
		closeArchives(getArchives());
		super.detach();
	}
	
	/**
	 * Returns null when there is no tile source or no archive holds the tile; the stream is always
	 * closed. Errors are printed and rethrown.
	 */
	Bitmap decodeTile(MapTile tile) {
		final ITileSource tileSource = this.tileSource.get();
		InputStream inputStream = null;
		Bitmap bitmap = null;
		if (tileSource != null) {
			try {
				inputStream = openTileStream(tile, tileSource);
				if (inputStream != null) {
					bitmap = OsmMapTiles.decodeStream(inputStream);
				} else {
					bitmap = null;
				}
			} catch (Error e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (inputStream != null)
					StreamUtils.closeStream(inputStream);
			}
		}
		return bitmap;
	}
	
	private InputStream openTileStream(final MapTile tile,
			final ITileSource pTileSource) {

		// Blocks, polling every 50 ms, until any running scan has published its archives.
		while (scanning) {
			try {
				Thread.sleep(50L);
			} catch (final InterruptedException e) {
				// just retry
			}
		}

		final ArchiveHandle[] archives = getArchives();
		// Archives are searched in scan order, so cache-directory archives take precedence over
		// track-directory ones.
		for (int i = 0; i < archives.length; i++) {
			InputStream is = archives[i].archive.getInputStream(pTileSource,
					tile);
			if (is != null)
				return is;
		}

		return null;

	}

	/**
	 * Recurses through subdirectories; any plain file that ArchiveFileFactory can open is added,
	 * and unreadable directories, where listFiles returns null, are skipped.
	 */
	void collectArchives(File dir, List<ArchiveHandle> result) {
		if (dir == null)
			return;
		if (dir.isDirectory()) {
			final File[] files = dir.listFiles();
			if (files != null) {
				for (final File child : files) {
					collectArchives(child, result);
				}
			}
		} else {
			final IArchiveFile archive = ArchiveFileFactory.getArchiveFile(dir);
			if (archive != null) {
				result.add(new ArchiveHandle(archive, dir));
			}
		}
	}

	/**
	 * Synchronized with getArchives so loaders never see a half-published state. After detach the
	 * new archives are closed at once.
	 */
	synchronized void setArchives(ArchiveHandle[] archives) {
		if (detached) {
			closeArchives(archives);
		} else {
			final ArchiveHandle[] previous = this.archives;
			this.archives = archives;
			// The previous array may be null on the first scan; closeArchives accepts that.
			closeArchives(previous);
			// Tells the handler that new tiles may be available so the map can redraw.
			if (handler != null)
				handler.sendEmptyMessage(0);

		}
	}

	synchronized ArchiveHandle[] getArchives() {
		return archives;
	}

	private void startScan() {
		// Set before the thread starts so loaders wait at once instead of reading the old archives
		// during the gap.
		scanning = true;
		new Thread(new ArchiveScanTask(this)).start();
	}

	private static void closeArchives(ArchiveHandle[] archives) {
		if (archives != null) {
			for (ArchiveHandle a : archives) {
				a.close();
			}
		}
	}

	/** Lets FileArchiveTileLoader reach the protected osmdroid TileLoader. */
	abstract class LoaderBase extends MapTileModuleProviderBase.TileLoader {
	}

	@Override
	protected Runnable getTileLoader() {
		return new FileArchiveTileLoader(this);
	}

	@Override
	public void setTileSource(ITileSource tileSource) {
		this.tileSource.set(tileSource);
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	/**
	 * Accounts for the tile source, if present
	 */
	@Override
	public int getMaximumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		if (tileSource != null) {
			return tileSource.getMaximumZoomLevel();
		}
		return TileSystem2.getMaxZoom();
	}

	/**
	 * Accounts for the tile source, if present
	 */
	@Override
	public int getMinimumZoomLevel() {
		final ITileSource tileSource = this.tileSource.get();
		if (tileSource != null) {
			return tileSource.getMinimumZoomLevel();
		}
		return 0;
	}

	@Override
	protected String getName() {
		return "File Archive Provider";
	}

	@Override
	protected String getThreadGroupName() {
		return "filearchive";
	}

	@Override
	protected void onMediaMounted() {
		startScan();
	}

	@Override
	protected void onMediaUnmounted() {
		startScan();
	}

}
