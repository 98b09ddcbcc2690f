/*
 * Passes the selected index from an index preference straight to brSettings as the theme index.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnIndexChangeListener;

final class ValueSelectListener implements OnIndexChangeListener{
    ValueSelectListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onIndexChanged(int newValue) {
        owner.brSettings.setThemeIndex(newValue);
    }
    private MainPreferenceFragment owner;
}
