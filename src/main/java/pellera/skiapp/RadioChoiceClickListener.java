/*
 * Sets the type of the segment at a stored timeline position from four radio buttons when the
 * dialog is confirmed.
 */
package pellera.skiapp;

import android.content.DialogInterface;
import android.widget.RadioButton;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.segment.SegmentTrack;

final class RadioChoiceClickListener implements
		DialogInterface.OnClickListener {

	private StageTimeline timeline;
	private int index;
	private RadioButton stage;
	private RadioButton cycling;
	private RadioButton rest;
	private RadioButton lift;

	RadioChoiceClickListener(final StageTimeline timeline, final int index,
									final RadioButton stage, final RadioButton cycling,
									final RadioButton rest, final RadioButton lift) {
		this.timeline = timeline;
		this.index = index;
		this.stage = stage;
		this.cycling = cycling;
		this.rest = rest;
		this.lift = lift;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final SegmentTrack tracks = this.timeline.getStageDataAt(index);
		// This local index shadows the field: this.index is the timeline position, while the local
		// is the segment number within the track, or -1.
		final int index = tracks != null ? tracks.indexContaining(this.index)
				: -1;
		// Maps the first checked button to 0 stage, 1 cycling, 2 rest or 3 lift; with none
		// checked, -1 is passed on unchanged.
		int choice = -1;
		if (stage.isChecked()) {
			choice = 0;
		} else if (this.cycling.isChecked()) {
			choice = 1;
		} else if (this.rest.isChecked()) {
			choice = 2;
		} else if (this.lift.isChecked()) {
			choice = 3;
		}
		// The type is written only when a segment was found; otherwise the choice is dropped.
		if (index >= 0) {
			tracks.setSegmentStart(index, choice);
		}
	}
}
