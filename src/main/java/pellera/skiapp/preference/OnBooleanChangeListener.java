package pellera.skiapp.preference;

/**
 * Implemented to receive callbacks when boolean state changes in canntrols
 *
 */
public interface OnBooleanChangeListener {

	/**
	 * Invoked when the state of the preference changes
	 * 
	 * @param newValue The new value of the preference
	 */
	public void onValueChanged(boolean newValue);
}
