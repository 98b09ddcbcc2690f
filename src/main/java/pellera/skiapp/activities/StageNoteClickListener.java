/*
 * On click, saves the editor text as the note of the stage at the current stage cursor's first
 * index. It only does so when the cursor exists, reports its index in range, and the repository
 * holds a stage at that index; the lookup runs once to check and once to update.
 */
package pellera.skiapp.activities;

import android.view.View;

import pellera.skiapp.segment3.SlotCursor;

/**
 * Note button click listener for stage note.
 */
final class StageNoteClickListener implements View.OnClickListener {
	private StageNoteFragment fragment;

	StageNoteClickListener(StageNoteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View view) {
		final StageSwipeActivity activity = fragment.activity;
		if (activity != null) {
			SlotCursor stage = activity.getCurrentStage();
			boolean success = false;
			if (stage != null)
				success = stage.isIndexInRange();
			if (success && fragment.activity.getStageRepository()
					.getStageAt(stage.getFirstIndex()) != null)
				fragment.activity.getStageRepository()
						.getStageAt(stage.getFirstIndex())
						.updateNote(
								fragment.noteEditText.getText().toString());
		}
	}
}
