/*
 * Passes the index chosen in an index preference straight to brSettings as the map type.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnIndexChangeListener;

final class HeightSelectListener implements OnIndexChangeListener{
    HeightSelectListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onIndexChanged(int newValue) {
        owner.brSettings.setMapType(newValue);
    }
    private MainPreferenceFragment owner;
}
