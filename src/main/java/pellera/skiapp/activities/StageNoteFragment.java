/*
 * Shows and edits the note of the stage currently selected in a StageSwipeActivity. onCreateView
 * inflates the shared note layout and wires its apply button to StageNoteClickListener, which
 * reads the package-visible activity and noteEditText fields. onResume reloads the text through
 * refreshNoteText. The constructor's activity must be the host, which onActivityCreated checks.
 */
package pellera.skiapp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import pellera.skiapp.Stage;
import pellera.skiapp.lite.R;
import pellera.skiapp.segment3.SlotCursor;

/**
 * Note editor fragment for a stage.
 */
public final class StageNoteFragment extends Fragment {
	final StageSwipeActivity activity;
	private View rootView;
	EditText noteEditText;
	private Button applyButton;

	public StageNoteFragment(StageSwipeActivity activity) {
		this.activity = activity;
	}

	/**
	 * The repository is queried for any non-null cursor, even one out of range, but the note is
	 * loaded only when the cursor is in range and a record exists. An in-range cursor without a
	 * record still enables editing with an empty note. With no cursor, both the editor and the
	 * button are cleared and disabled.
	 */
	public final void refreshNoteText() {
		String note = "";
		Stage record = null;
		SlotCursor stage;
		boolean enabled = false;
		if (activity != null) {
			stage = activity.getCurrentStage();
			if (stage != null) {
				record = activity.getStageRepository().getStageAt(
						stage.getFirstIndex());
				enabled = stage.isIndexInRange();
			}
			if (enabled && record != null)
				note = record.getNote();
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
					"this fragment class must be used within same StageSwipeActivity as passed to the constructor.");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.note_fragment, container, false);

		noteEditText = (EditText) rootView.findViewById(R.id.editText1);
		applyButton = (Button) rootView.findViewById(R.id.apply_note_button);
		applyButton.setOnClickListener(new StageNoteClickListener(this));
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
