package pellera.skiapp.activities;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.VoiceAnnouncer;
import pellera.skiapp.preference.OnBooleanChangeListener;

final class LocationToggleListener implements OnBooleanChangeListener {
    LocationToggleListener(MainPreferenceFragment owner) {
        this.owner = owner;
    }
    @Override
    public void onValueChanged(boolean newValue) {
        boolean value = newValue;
        // no TTS found ?
        if (newValue && !VoiceAnnouncer.isGoogleTtsInstalled(owner.getActivity())) {
            value = false;
            // uncheck TTS engine setting
            owner.forceGoogleTtsPref.setChecked(false);
            // open message box
            AppDialogs.showInstallTtsDialog(owner.activity);
        }
        owner.brSettings.setForceGoogleTts(value);
        // if current app instance is bound to service
        if (owner.activity != null && owner.activity.getService() != null) {
            // if segment recording is active
            if (owner.activity.getService().getRecorder() != null)
                owner.activity.getService().getRecorder().reloadSettings();
        }
    }
    private MainPreferenceFragment owner;
}
