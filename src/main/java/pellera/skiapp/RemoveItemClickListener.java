/*
 * Removes a whole stage from the timeline when the dialog is confirmed, then finishes the activity
 * if finishAfter is set.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

import pellera.skiapp.kmlexport.StageTimeline;

final class RemoveItemClickListener implements
		DialogInterface.OnClickListener {

	private StageTimeline timeline;
	private int index;
	private boolean finishAfter;
	private Activity activity;

	RemoveItemClickListener(final StageTimeline timeline, final int index,
								   final boolean finishAfter, final Activity activity) {
		this.timeline = timeline;
		this.index = index;
		this.finishAfter = finishAfter;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// indexAt turns the stored position into the index that removeStage expects, so the raw
		// position is never passed straight to it.
		timeline.removeStage(timeline.indexAt(index));

		if (finishAfter) {
			activity.finish();
		}

	}
}
