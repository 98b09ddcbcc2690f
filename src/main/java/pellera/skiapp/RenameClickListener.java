/*
 * Renames the stage at a stored timeline position to the text typed into an EditText.
 */
package pellera.skiapp;

import android.content.DialogInterface;
import android.widget.EditText;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;

final class RenameClickListener implements DialogInterface.OnClickListener {

	private StageTimeline timeline;
	private int index;
	private EditText input;

	RenameClickListener(final StageTimeline timeline, final int index,
			final EditText input) {
		this.timeline = timeline;
		this.index = index;
		this.input = input;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		final Stage stage = timeline.getStageAt(index);
		String title = input.getText().toString();

		if (stage != null) {
			String defaultTitle = AndroidMetaDataPostprocessor.getInstance()
					.defaultStageTitle(stage);

			// Text equal to the generated default stage title is turned into null, so the stage is
			// renamed with null and does not store that title; if no stage is found, nothing
			// happens.
			if (defaultTitle.equals(title)) {
				title = null;
			}
			stage.rename(title);
		}
	}
}
