/*
 * Renames the segment at a stored timeline position to the text typed into an EditText.
 */
package pellera.skiapp;

import android.content.DialogInterface;
import android.widget.EditText;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;
import pellera.skiapp.track.segment.Segment;

final class EditNameClickListener implements DialogInterface.OnClickListener {
	private EditText input;
	private StageTimeline timeline;
	private int index;

	EditNameClickListener(final EditText input,
			final StageTimeline timeline, final int index) {
		this.input = input;
		this.timeline = timeline;
		this.index = index;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		String title = this.input.getText().toString();
		final Segment s = this.timeline.getSegment(index);
		if (s != null) {
			String defaultTitle = AndroidMetaDataPostprocessor.getInstance()
					.fallbackTitle(s);

			// If the typed text is exactly the generated fallback title, the segment is renamed
			// with null instead of a copy of that title; if no segment is found, nothing happens.
			if (defaultTitle.equals(title)) {
				title = null;
			}
			s.rename(title);
		}
	}
}
