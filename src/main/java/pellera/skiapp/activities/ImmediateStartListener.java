/*
 * Copies each new value of the immediate-start checkbox into the fragment's AppSettings, so the
 * stored setting follows the checkbox as it changes.
 */
package pellera.skiapp.activities;

import pellera.skiapp.preference.OnBooleanChangeListener;

final class ImmediateStartListener implements OnBooleanChangeListener {

	private MainPreferenceFragment fragment;

	ImmediateStartListener(MainPreferenceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onValueChanged(boolean value) {
		this.fragment.brSettings.setImmediateStart(value);
	}
}
