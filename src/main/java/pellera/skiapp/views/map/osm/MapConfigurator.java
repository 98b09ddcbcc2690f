package pellera.skiapp.views.map.osm;

import java.io.File;

import org.osmdroid.config.DefaultConfigurationProvider;
import org.osmdroid.config.IConfigurationProvider;

import pellera.skiapp.segment.StorageLocations;

/**
 * Builds the osmdroid configuration that keeps osmdroid's files and downloaded tiles in the
 * app's osmdroid cache directory.
 */
public final class MapConfigurator {

	private MapConfigurator() {
	}

	public static IConfigurationProvider create(StorageLocations storage) {
		DefaultConfigurationProvider provider = new DefaultConfigurationProvider();
		provider.setOsmdroidBasePath(storage.exportDir());
		provider.setOsmdroidTileCache(new File(storage.exportDir(), "tiles"));
		return provider;
	}
}
