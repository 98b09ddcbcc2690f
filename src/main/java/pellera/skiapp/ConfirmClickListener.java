/*
 * Dialog click handler that passes the pressed item (which), together with the stored timeline and
 * index, to AppDialogs.showExportSegmentDialog.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;

import pellera.skiapp.kmlexport.StageTimeline;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	private StageTimeline timeline;
	private int index;
	private Activity activity;

	ConfirmClickListener(final Activity activity, final StageTimeline timeline,
			final int index) {
		this.activity = activity;
		this.timeline = timeline;
		this.index = index;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		AppDialogs.showExportSegmentDialog(activity, timeline, index, which);
	}
}
