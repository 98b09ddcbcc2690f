package pellera.skiapp.preference;

/**
 * Provides validation and binding methods needed for a UnitEditTextPreference
 * instance to work
 *
 */
public interface EditTextValidator {

	/**
	 * Invoked when dialog is first opened
	 * @param dialog
	 */
	void onBindDialog(UnitEditTextPreference dialog);

	/**
	 * Called when the OK button in the dialog is clicked.  Return true if the value
	 * in the dialog is valid.
	 * 
	 * @param value The value from the edit control
	 * @return True, if the value is valid
	 */
	boolean isValidValue(String value);

	/**
	 * Called when the value in a dialog is accepted.  The Dialog passed in can be used
	 * to retrieve the new value and the associated title.
	 * 
	 * @param dialog The instance of the UnitEditTextPreference
	 */
	void onDialogConfirmed(UnitEditTextPreference dialog);
}
