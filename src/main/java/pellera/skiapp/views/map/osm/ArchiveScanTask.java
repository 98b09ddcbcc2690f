/*
 * Background scan that rebuilds the provider's archive list: it walks both storage directories
 * (cache first, then tracks), collects every archive osmdroid can open, publishes the array and
 * then clears the scanning flag.
 */
package pellera.skiapp.views.map.osm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

final class ArchiveScanTask implements Runnable {

	private FileArchiveTileProvider provider;

	ArchiveScanTask(FileArchiveTileProvider provider) {
		this.provider = provider;
	}

	@Override
	public void run() {
		provider.scanning = true;
		List<ArchiveHandle> temp = new ArrayList<ArchiveHandle>();
		File[] storageDirs = provider.storageDirs;
		for (int i = 0; i < 2; i++)
			provider.collectArchives(storageDirs[i], temp);
		provider.setArchives(temp.toArray(new ArchiveHandle[temp.size()]));
		provider.scanning = false;
	}
}
