/*
 * Edit-text validator for the user height. Input is converted from display units using the
 * UnitFormatter's height factor and clamped to 0.5–2.5 before being stored in AppSettings. The
 * dialog opens with the stored value converted back and rounded.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.EditTextValidator;
import pellera.skiapp.preference.UnitEditTextPreference;

final class UserHeightPreferenceListener implements EditTextValidator {

	private MainPreferenceFragment fragment;

	UserHeightPreferenceListener(MainPreferenceFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Any parseable number becomes a value between 0.5 and 2.5; for example, a quotient of 3.0 is
	 * stored as 2.5. NaN also ends up as 0.5 through the negated checks. Only unparseable text
	 * returns 0, which isValidValue rejects.
	 */
	private float parseHeight(String value) {
		try {
			float result = Float.parseFloat(value) / fragment.bsSettings.getHeightFactor();
			if (!(result >= 0.5f))
				result = 0.5f;
			if (!(result <= 2.5f))
				result = 2.5f;
			return result;
		} catch (NumberFormatException e) {
			// ignore
		}
		return 0;
	}

	@Override
	public final void onBindDialog(UnitEditTextPreference preference) {
		// Adding 0.5 before the int cast rounds the positive display value to the nearest whole
		// number.
		preference.setValueWithLabel(Integer.toString((int) (fragment.brSettings.getUserHeight() * fragment.bsSettings.getHeightFactor() + 0.5f)),
				fragment.bsSettings.getHeightUnit());
	}

	@Override
	public final boolean isValidValue(String value) {
		return parseHeight(value) > 0;
	}

	@Override
	public final void onDialogConfirmed(UnitEditTextPreference preference) {
		float value = parseHeight(preference.getValue());
		if (value > 0)
			fragment.brSettings.setUserHeight(value);
	}

}
