/*
 * Turns the chosen index into the female flag in brSettings: index 0 gives false, and any other
 * index gives true.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnIndexChangeListener;

final class IndexToggleListener implements OnIndexChangeListener{
    IndexToggleListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onIndexChanged(int newValue) {
        owner.brSettings.setUserIsFemale(newValue!=0);
    }
    private MainPreferenceFragment owner;
}
