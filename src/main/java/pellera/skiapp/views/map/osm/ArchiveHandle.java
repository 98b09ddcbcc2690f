/*
 * Pairs an opened osmdroid archive with the file it came from; closing the handle closes the
 * archive.
 */
package pellera.skiapp.views.map.osm;

import java.io.File;

import org.osmdroid.tileprovider.modules.IArchiveFile;

final class ArchiveHandle {
	public final IArchiveFile archive;
	private File file;

	public ArchiveHandle(IArchiveFile archive, File file) {
		this.archive = archive;
		this.file = file;
	}

	public void close() {
		archive.close();
	}
}
