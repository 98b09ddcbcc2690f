/*
 * Merges the segment at a stored timeline position, using the app settings, through
 * mergeAndRefresh on that stage's segment track.
 */
package pellera.skiapp;

import android.content.DialogInterface;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.segment.SegmentTrack;

final class SelectItemClickListener implements DialogInterface.OnClickListener {

	private StageTimeline timeline;
	private int index;
	private AppSettings settings;

	SelectItemClickListener(final StageTimeline timeline, final int index,
							   final AppSettings settings) {
		this.timeline = timeline;
		this.index = index;
		this.settings = settings;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final SegmentTrack tracks = this.timeline.getStageDataAt(this.index);
		// A null track or a negative segment number leaves the track untouched.
		final int i = tracks != null ? tracks.indexContaining(index) : -1;
		if (i >= 0) {
			tracks.mergeAndRefresh(i, settings);
		}
	}
}
