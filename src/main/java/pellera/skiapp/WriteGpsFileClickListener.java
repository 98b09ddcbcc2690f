/*
 * Loads the body of the stage at a stored timeline position and writes it to a file named from the
 * typed text. A toast shows the outcome: the byte count on success, the exception message on
 * failure.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.segment.SegmentTrack;

final class WriteGpsFileClickListener implements
		DialogInterface.OnClickListener {

	private EditText input;
	private StageTimeline timeline;
	private int index;
	private Activity activity;

	WriteGpsFileClickListener(final EditText input,
			final StageTimeline timeline, final int index, final Activity activity) {
		this.input = input;
		this.timeline = timeline;
		this.index = index;
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// The extension is added to the user's text, so typing lap gives lap.dat.
		final String fileName = this.input.getText().toString() + ".dat";
		final SegmentTrack stage = timeline.getStageAt(index).loadBody();
		// If loadBody returns null, nothing is written and no toast is shown.
		if (stage != null) {
			try {
				// saveTo returns the number of bytes written, which is shown in the toast.
				final int numberOfBytes = stage.saveTo(fileName);
				final Toast toast = Toast.makeText(activity,
						"History Stage data to GPS input file\"" + fileName
								+ "\", " + numberOfBytes + " bytes written.",
						Toast.LENGTH_SHORT);
				toast.show();
			} catch (final IOException e) {
				// On an I/O error, the exception's own message is the only feedback shown.
				final Toast toast = Toast.makeText(activity, e.getMessage(),
						Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
}
