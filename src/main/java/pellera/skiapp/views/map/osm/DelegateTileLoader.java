/*
 * Tile loader for FileSystemTileProvider that passes each request's tile to the provider's static
 * loadTileDrawable.
 */
package pellera.skiapp.views.map.osm;

import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileRequestState;

public final class DelegateTileLoader extends FileSystemTileProvider.LoaderBase {

	private FileSystemTileProvider provider;

	protected DelegateTileLoader(FileSystemTileProvider provider) {
		// LoaderBase is an inner class, so it must be constructed bound to the provider instance.
		provider.super();
		this.provider = provider;
	}

	@Override
	public Drawable loadTile(MapTileRequestState pState) {
		return FileSystemTileProvider.loadTileDrawable(provider, pState.getMapTile());
	}
}
