/*
 * When the dialog is confirmed, removes one segment from the segment track of the stage at a
 * stored timeline position, then finishes the activity if asked to.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.segment.SegmentTrack;

final class DeleteItemClickListener implements DialogInterface.OnClickListener {

	private StageTimeline timeline;
	private int index;
	private boolean finishAfter;
	private Activity activity;

	DeleteItemClickListener(final StageTimeline timeline, final int index,
							   final boolean finishAfter, final Activity activity) {
		this.timeline = timeline;
		this.index = index;
		this.finishAfter = finishAfter;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final SegmentTrack tracks = this.timeline.getStageDataAt(index);
		// indexContaining turns the timeline position into a segment number within that track; a
		// null track or a negative result skips both the removal and the finish.
		final int i = tracks != null ? tracks.indexContaining(index) : -1;
		if (i >= 0) {
			tracks.removeSegment(i);

			if (finishAfter) {
				activity.finish();
			}

		}
	}
}
