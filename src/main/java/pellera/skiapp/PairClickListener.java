/*
 * Merges two stages into one on the timeline, covering the span from the first stage's sequence
 * begin to the second stage's sequence end, so the caller must pass them in that order.
 */
package pellera.skiapp;

import android.content.DialogInterface;

import pellera.skiapp.kmlexport.StageTimeline;

final class PairClickListener implements DialogInterface.OnClickListener {

	private StageTimeline timeline;
	private Stage first;
	private Stage second;

	PairClickListener(final StageTimeline timeline, final Stage first,
							 final Stage second) {
		this.timeline = timeline;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		timeline.mergeStages(first.getSequenceBegin(), second.getSequenceEnd());
	}
}
