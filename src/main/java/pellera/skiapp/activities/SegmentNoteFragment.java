/*
 * Shows and edits the note of the segment currently selected in a SegmentSwipeActivity.
 * onCreateView inflates the editor and wires its apply button to SegmentNoteClickListener, which
 * reads the package-visible activity and noteEditText fields. onResume reloads the text through
 * refreshNoteText. The activity given to the constructor must be the host activity, which
 * onActivityCreated checks.
 */
package pellera.skiapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import pellera.skiapp.lite.R;
import pellera.skiapp.segment3.TrackSegment;

/**
 * Note editor fragment for a segment.
 */
public final class SegmentNoteFragment extends Fragment {
	final SegmentSwipeActivity activity;
	private View rootView;
	EditText noteEditText;
	private Button applyButton;

	public SegmentNoteFragment(SegmentSwipeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Loads the note only for a segment that has data and has completed, the same test the click
	 * listener uses before saving. Otherwise the editor gets an empty string, and both the editor
	 * and the button are disabled. The view fields are null until onCreateView runs, hence the
	 * checks.
	 */
	public final void refreshNoteText() {
		String note = "";
		TrackSegment segment;
		boolean enabled = false;
		if (activity != null) {
			segment = activity.getCurrentSegment();
			enabled = segment != null && segment.hasData()
					&& segment.hasCompleted();

			if (enabled) {
				note = activity.getSequenceStore()
						.getSegment(segment.getStartSerial()).getNote();
			}
		}
		if (noteEditText != null) {
			noteEditText.setText(note);
			noteEditText.setEnabled(enabled);
		}
		if (applyButton != null)
			applyButton.setEnabled(enabled);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != activity)
			throw new IllegalStateException(
					"this fragment class must be used within same SegmentSwipeActivity as passed to the constructor.");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.note_fragment, container, false);

		noteEditText = (EditText) rootView.findViewById(R.id.editText1);
		applyButton = (Button) rootView.findViewById(R.id.apply_note_button);
		applyButton.setOnClickListener(new SegmentNoteClickListener(this));
		return rootView;
	}

	@Override
	public final void onPause() {
		super.onPause();
	}

	@Override
	public final void onResume() {
		refreshNoteText();
		super.onResume();
	}
}
