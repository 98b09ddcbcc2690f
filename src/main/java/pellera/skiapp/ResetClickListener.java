package pellera.skiapp;

import android.content.DialogInterface;

import pellera.skiapp.kmlexport.StageTimeline;

/**
 * Splits the stage containing the stored position by passing that stage's sequence begin and the
 * position itself to splitStage.
 */
final class ResetClickListener implements DialogInterface.OnClickListener {

	private StageTimeline timeline;
	private int index;

	ResetClickListener(final StageTimeline timeline, final int index) {
		this.timeline = timeline;
		this.index = index;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {

		final Stage stage = timeline.getStageAt(index);
		timeline.splitStage(stage.getSequenceBegin(), index);

	}
}
