/*
 * Holds a title and the ordered tracks to export; getTracks returns the live list, so callers fill
 * it in place.
 */
package pellera.skiapp.export;

import java.util.ArrayList;
import java.util.List;

public final class ExportDocument {

    private final List<ExportTrack> tracks = new ArrayList<ExportTrack>();
    private final String title;

    public final List<ExportTrack> getTracks() {
        return tracks;
    }

    public ExportDocument(final String title) {
        this.title = title;
    }
}
