/*
 * Stores a boolean preference change as unit flag 2 in brSettings; the flag number is fixed by
 * this class.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnBooleanChangeListener;

final class ModeTwoToggleListener implements OnBooleanChangeListener {
    ModeTwoToggleListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onValueChanged(boolean newValue) {
        owner.brSettings.setUnitFlag(2, newValue);
    }
    private MainPreferenceFragment owner;
}
