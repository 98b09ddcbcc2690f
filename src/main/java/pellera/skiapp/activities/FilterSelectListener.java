/*
 * Forwards the index chosen in an index preference unchanged to brSettings as the track quality
 * setting.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnIndexChangeListener;

final class FilterSelectListener implements OnIndexChangeListener {
    FilterSelectListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onIndexChanged(int newValue) {
        owner.brSettings.setTrackQuality(newValue);
    }
    private MainPreferenceFragment owner;
}
