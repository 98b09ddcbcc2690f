/*
 * Copies the note editor's text into the stored segment that begins at the current segment's start
 * serial. It only does so when the fragment has an activity and the current segment has data and
 * has completed; otherwise a click does nothing.
 */
package pellera.skiapp.activities;

import android.view.View;

import pellera.skiapp.segment3.TrackSegment;

/**
 * Note button click listener for segment note.
 */
final class SegmentNoteClickListener implements View.OnClickListener {
	private SegmentNoteFragment fragment;

	SegmentNoteClickListener(SegmentNoteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		final SegmentSwipeActivity activity = fragment.activity;
		if (activity != null) {
			TrackSegment segment = activity.getCurrentSegment();
			if (segment != null && segment.hasData()
					&& segment.hasCompleted()) {
				fragment.activity.getSequenceStore()
						.getSegment(segment.getStartSerial())
						.setNote(fragment.noteEditText.getText().toString());
			}
		}
	}
}
