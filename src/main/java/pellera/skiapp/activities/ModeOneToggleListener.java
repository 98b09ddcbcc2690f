/*
 * Stores a boolean preference change as unit flag 1 in brSettings; the flag number is fixed by
 * this class.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnBooleanChangeListener;

final class ModeOneToggleListener implements OnBooleanChangeListener {
    ModeOneToggleListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onValueChanged(boolean newValue) {
        owner.brSettings.setUnitFlag(1, newValue);
    }
    private MainPreferenceFragment owner;
}
