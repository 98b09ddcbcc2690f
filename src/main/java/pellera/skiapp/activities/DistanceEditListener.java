package pellera.skiapp.activities;

import pellera.skiapp.preference.EditTextValidator;
import pellera.skiapp.preference.UnitEditTextPreference;

/**
 * Edits the user weight. The dialog shows it in the current display unit, and it is stored in
 * kg.
 */
final class DistanceEditListener implements EditTextValidator {
    DistanceEditListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    /** converts the input to kg and clamps it to 10..200, returns 0 if the input is no number */
    private float parseDistance(String text) {
        float valueKm = 0.0f;
        try {
            // Dividing by the unit factor converts display units to kg. For example, with factor 2
            // an input of "50" becomes 25 kg.
            valueKm = Float.parseFloat(text) / owner.bsSettings.getWeightFactor();
            // The negated comparison also catches NaN, which is then raised to 10. Infinity falls
            // through to the cap of 200.
            if (!(valueKm >= 10.0f))
                valueKm = 10.0f;
            if (!(valueKm <= 200.0f))
                valueKm = 200.0f;
        } catch (NumberFormatException e) {
        }
        return valueKm;
    }
    @Override
    public void onBindDialog(UnitEditTextPreference pref) {
        // Adding 0.5 before the int cast rounds to the nearest whole unit, so 49.6 shows as 50.
        pref.setValueWithLabel(Integer.toString((int) (owner.brSettings.getUserWeight() * owner.bsSettings.getWeightFactor() + 0.5f)), owner.bsSettings.getWeightUnit());
    }
    @Override
    public boolean isValidValue(String inputValue) {
        // 0 means "not a number", since clamped values are never below 10.
        return parseDistance(inputValue) > 0;
    }
    @Override
    public void onDialogConfirmed(UnitEditTextPreference pref) {
        final float maxDistanceKm = parseDistance(pref.getValue());
        if (maxDistanceKm > 0)
            owner.brSettings.setUserWeight(maxDistanceKm);
    }
    private MainPreferenceFragment owner;
}
