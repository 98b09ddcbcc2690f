/*
 * Stores a boolean preference change as unit flag 4 in brSettings; the flag number is fixed by
 * this class.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnBooleanChangeListener;

final class ModeFourToggleListener implements OnBooleanChangeListener {
    ModeFourToggleListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onValueChanged(boolean newValue) {
        owner.brSettings.setUnitFlag(4, newValue);
    }
    private MainPreferenceFragment owner;
}
