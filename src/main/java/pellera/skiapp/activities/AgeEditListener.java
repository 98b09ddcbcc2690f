/*
 * Lets a preference dialog edit the user's age: the dialog is filled from brSettings, input is
 * checked by parseAge, and a confirmed value is written back.
 */
package pellera.skiapp.activities;

import pellera.skiapp.lite.R;
import pellera.skiapp.preference.EditTextValidator;
import pellera.skiapp.preference.UnitEditTextPreference;

final class AgeEditListener implements EditTextValidator{
    AgeEditListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    /**
     * Clamps the parsed integer to 5..100, so "3" gives 5 and "150" gives 100; a non-number gives
     * 0, which callers treat as invalid.
     */
    private static int parseAge(String text) {
        try {
            return Math.max(Math.min(Integer.parseInt(text), 100), 5);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    @Override
    public void onBindDialog(UnitEditTextPreference pref) {
        pref.setValueWithLabel(Integer.toString(owner.brSettings.getUserAge()), owner.getString(R.string.settings_age_unit));
    }
    @Override
    public boolean isValidValue(String inputValue) {
        // Any integer string passes, since the clamp never yields less than 5.
        return AgeEditListener.parseAge(inputValue) > 0;
    }
    @Override
    public void onDialogConfirmed(UnitEditTextPreference pref) {
        final int age = AgeEditListener.parseAge(pref.getValue());
        if (age > 0)
            owner.brSettings.setUserAge(age);
    }
    private MainPreferenceFragment owner;
}
