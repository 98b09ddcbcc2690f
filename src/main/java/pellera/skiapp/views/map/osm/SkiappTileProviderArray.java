/*
 * Tile provider chain for the ski map. Each request goes to a file system provider, then the
 * archive provider, then a downloader for the unscaled source. Fallback tiles that archives scale
 * up from coarser zooms count as expired, so they enter the cache through a path that keeps
 * sharper or still-valid tiles. The archive provider gets the completion handler, so rescans can
 * trigger redraws.
 */
package pellera.skiapp.views.map.osm;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;

public final class SkiappTileProviderArray extends MapTileProviderArray
		implements IMapTileProviderCallback {

	private final Context context;
	/**
	 * When true, detaching is deferred to finalize; the constructor chain used by the public
	 * constructor sets it false.
	 */
	private final boolean autoDetach;
	private final FileArchiveTileProvider fileProvider;
	
	public SkiappTileProviderArray(
			final Context context,
			final ITileSource pTileSource) {
		this(context, pTileSource, false);
	}

	private SkiappTileProviderArray(final Context context,
			final ITileSource pTileSource, final boolean pUsesDataConnection) {
		this(context, new SimpleRegisterReceiver(context),
				new NetworkAvailabliltyCheck(context), pTileSource, false);
	}

	private SkiappTileProviderArray(
			final Context context,
			final IRegisterReceiver pRegisterReceiver,
			final INetworkAvailablityCheck aNetworkAvailablityCheck,
			final ITileSource pTileSource, final boolean usingxml) {
		super(pTileSource, pRegisterReceiver);
		
		this.context = context;
		this.autoDetach = usingxml;
		final TileWriter tileWriter = new TileWriter();

		final FileSystemTileProvider fileSystemProvider = new FileSystemTileProvider(
				this.context, pRegisterReceiver, pTileSource);
		// Order matters: the list is file system, archives, then downloader.
		this.mTileProviderList.add(fileSystemProvider);

		FileArchiveTileProvider fileProvider = new FileArchiveTileProvider(this.context,
				pRegisterReceiver, pTileSource);
		// Gives the archive provider the current completion handler so finished rescans post to
		// it; setTileRequestCompleteHandler keeps this in step.
		fileProvider.setHandler(this.mTileRequestCompleteHandler);
		this.mTileProviderList.add(fileProvider);
		this.fileProvider = fileProvider;

		final MapTileDownloader downloaderProvider;
		// A ScaledTileSource downloads from its underlying source rather than itself.
		final ITileSource downloadSource = (pTileSource instanceof ScaledTileSource) ? ((ScaledTileSource) pTileSource).getSource()
						: pTileSource;
		downloaderProvider = new MapTileDownloader(downloadSource,
				tileWriter, aNetworkAvailablityCheck);
		this.mTileProviderList.add(downloaderProvider);
	}
	
	public FileArchiveTileProvider getFileProvider() {
		return fileProvider;
	}

	@Override
	public void detach() {
		if (!autoDetach)
			super.detach();
	}

	@Override
	public void finalize() {
		if (autoDetach)
			super.detach();
	}

	@Override
	public void mapTileRequestCompleted(final MapTileRequestState pState,
			final Drawable pDrawable) {
		// Any expired drawable, including every scaled fallback from the archive loader, goes
		// through the expired-tile path and so through putExpiredTileIntoCache.
		if (pDrawable != null && ExpirableTileDrawable.isExpired(pDrawable)) {
			super.mapTileRequestExpiredTile(pState, pDrawable);
		} else {
			super.mapTileRequestCompleted(pState, pDrawable);
		}
	}

	@Override
	protected void putExpiredTileIntoCache(MapTileRequestState pState,
			Drawable pDrawable) {
		MapTile tile = pState.getMapTile();

		if (pDrawable != null) {
			final Drawable cached = this.mTileCache.getMapTile(tile);
			// An empty slot always takes the tile; a cached tile that is not expired is kept.
			if (cached == null) {
				this.mTileCache.putTile(tile, pDrawable);
			} else {
				if (ExpirableTileDrawable.isExpired(cached)) {
					// Replaces only with a sharper fallback: a new offset of -1 over a cached -3
					// replaces it, but -3 over -1 does not.
					if (ExpirableTileDrawable.isHigherZoom(pDrawable, cached)) {
						this.mTileCache.putTile(tile, pDrawable);
					}
				}
			}
		}
	}

	@Override
	protected void putTileIntoCache(MapTileRequestState pState,
			Drawable pDrawable) {

		// if the cache already contains a tile that is not expired,
		// let's keep it.

		MapTile tile = pState.getMapTile();
		final Drawable cached = this.mTileCache.getMapTile(tile);
		// A valid tile already cached wins over any new result.
		if (cached == null || ExpirableTileDrawable.isExpired(cached)) {
			if (pDrawable != null) {
				this.mTileCache.putTile(tile, pDrawable);
			} else if (cached != null) {
				// A failed load with nothing to replace it marks the stale cached tile expired.
				ExpirableTileDrawable.expire(cached);
			}
		}
	}

	@Override
	public void setTileRequestCompleteHandler(final Handler handler) {
		super.setTileRequestCompleteHandler(handler);
		// Keeps the archive provider posting to the same handler as the chain.
		fileProvider.setHandler(handler);
	}

}
