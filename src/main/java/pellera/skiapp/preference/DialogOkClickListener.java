package pellera.skiapp.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import pellera.skiapp.lite.R;

/**
 * Click listener asociated with the OK button of the unit editor preference.
 * This class performs validation before the dialog is closed and ensures that
 * the dialog is kept open when a validation error is detected.
 *
 */
final class DialogOkClickListener implements View.OnClickListener {

	private UnitEditTextPreference preference;
	private Dialog                 dialog;

	/**
	 * Constructor
	 * @param preference
	 * @param dialog
	 */
	DialogOkClickListener(UnitEditTextPreference preference, Dialog dialog) {
		super();
		this.preference = preference;
		this.dialog     = dialog;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View v) {
		// With no validator every value is accepted.
		boolean  isValid = true;
		if (this.preference.validator != null) {
			String value = this.preference.editText.getText().toString();
			isValid = this.preference.validator.isValidValue(value);
			if (!isValid) {
				// The error is shown over the editor dialog, which stays open for correction.
				AlertDialog.Builder builder = new AlertDialog.Builder(this.preference.context);
				builder.setTitle(R.string.unit_edit_text_dialog_invalid_value_title);
				StringBuffer msg = new StringBuffer();
				msg.append(this.preference.context.getResources().getString(R.string.unit_edit_text_dialog_invalid_value_message_1));
				msg.append(value);
				msg.append(this.preference.context.getResources().getString(R.string.unit_edit_text_dialog_invalid_value_message_2));
				msg.append(this.preference.dialogTitle);
				msg.append(this.preference.context.getResources().getString(R.string.unit_edit_text_dialog_invalid_value_message_3));
				builder.setMessage(msg.toString());
				// Only the OK button closes the error. Its null listener just dismisses it.
				builder.setCancelable(false);
				builder.setPositiveButton(android.R.string.ok, null);
				AlertDialog  errorDialog = builder.create();
				errorDialog.show();
			}
		}
		if (isValid) {
			// User clicked OK
			this.preference.valueAccepted = true;
			this.dialog.dismiss();
		}
	}    
}
