package pellera.skiapp.activities;

import android.os.Bundle;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.lite.R;
import pellera.skiapp.preference.MyCheckBoxPreference;
import pellera.skiapp.preference.MyListPreference;
import pellera.skiapp.preference.UnitEditTextPreference;

/**
 * Configuration Preference Fragment for display within the {@link MainSwipeActivity}
 */
public final class MainPreferenceFragment extends PreferenceFragment {
	/**
	 * {@link AppSettings} from {@link SkiApplication}
	 */
	AppSettings brSettings;
	/**
	 * {@link UnitFormatter}
	 */
	UnitFormatter bsSettings;
	/**
	 * toggle for startup mode
	 */
	private MyCheckBoxPreference immediateStartPref;

	/**
	 * toggle for forcing the Google TTS engine
	 */
	MyCheckBoxPreference forceGoogleTtsPref;
	/**
	 * toggle for imperial length units
	 */
	private MyCheckBoxPreference imperialLengthPref;
	/**
	 * toggle for imperial height units
	 */
	private MyCheckBoxPreference imperialHeightPref;
	/**
	 * toggle for imperial weight units
	 */
	private MyCheckBoxPreference imperialWeightPref;
	private MyListPreference genderPref;
	private MyListPreference colorThemePref;
	private MyListPreference trackViewPref;
	private MyListPreference mapViewTypePref;
	/**
	 * the {@link MainSwipeActivity} for validation and the context for access
	 */
	final MainSwipeActivity activity;
	/**
	 * settings
	 */
	private UnitEditTextPreference userHeightPref;
	private UnitEditTextPreference userWeightPref;
	private UnitEditTextPreference userAgePref;

	/**
	 * indicates if the Fragment is visible to the user
	 */
	private boolean active;

	/**
	 * indicates whether onResume() was called for this fragment without a following onPause()
	 */
	private boolean resumed;

	/**
	 * The activity is fixed at construction, and onActivityCreated throws if the fragment is
	 * attached to another instance.
	 */
	public MainPreferenceFragment(MainSwipeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Copies stored settings into the widgets only while the fragment is both visible and resumed.
	 * Unit flags are bits: 1 length, 2 height, 4 weight.
	 */
	private void updatePreferenceValues() {
		if (active && resumed) {
			// - update ui based on settings

			if (immediateStartPref != null)
				immediateStartPref.setChecked(brSettings.isImmediateStart());
			if (forceGoogleTtsPref != null)
				forceGoogleTtsPref.setChecked(brSettings.isForceGoogleTts());

			if (imperialLengthPref != null)
				imperialLengthPref.setChecked(brSettings.hasUnitFlag(1));
			if (imperialHeightPref != null)
				imperialHeightPref.setChecked(brSettings.hasUnitFlag(2));
			if (imperialWeightPref != null)
				imperialWeightPref.setChecked(brSettings.hasUnitFlag(4));

			if (genderPref != null)
				genderPref.setValueIndex(brSettings.isUserFemale() ? 1 : 0);
			if (colorThemePref != null)
				colorThemePref.setValueIndex(brSettings.getThemeIndex());
			if (trackViewPref != null)
				trackViewPref.setValueIndex(brSettings.getTrackQuality());
			if (mapViewTypePref != null)
				mapViewTypePref.setValueIndex(brSettings.getMapType());
		}
	}

	/**
	 * should be triggered when this fragment changes its visibility to the user
	 *
	 * @param active whether this fragment is currently visible
	 */
	public final void setFragmentActive(boolean active) {
		// Refreshes only on a real change of visibility.
		if (this.active != active) {
			this.active = active;

			updatePreferenceValues();
		}
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// validate activity to prevent access to wrong instances
		if (getActivity() != activity)
			throw new IllegalStateException("this fragment class must be used within same MainSwipeActivity as passed to the constructor.");
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// These must be set before updatePreferenceValues runs. Every key below must exist in
		// R.xml.preferences with the cast type, because each listener is set without a null check.
		brSettings = ((SkiApplication) activity.getApplication()).getController();
		bsSettings = ((SkiApplication) activity.getApplication()).getTrackStore();

		immediateStartPref = (MyCheckBoxPreference) findPreference("immediate_start");
		immediateStartPref.setListener(new ImmediateStartListener(this));

		forceGoogleTtsPref = (MyCheckBoxPreference) findPreference("force_google_tts_engine");
		forceGoogleTtsPref.setListener(new LocationToggleListener(this));

		imperialLengthPref = (MyCheckBoxPreference) findPreference("imperial_length_units");
		imperialLengthPref.setListener(new ModeOneToggleListener(this));
		imperialHeightPref = (MyCheckBoxPreference) findPreference("imperial_height_units");
		imperialHeightPref.setListener(new ModeTwoToggleListener(this));
		imperialWeightPref = (MyCheckBoxPreference) findPreference("imperial_weight_units");
		imperialWeightPref.setListener(new ModeFourToggleListener(this));

		genderPref = (MyListPreference) findPreference("user_gender");
		genderPref.setListener(new IndexToggleListener(this));
		colorThemePref = (MyListPreference) findPreference("color_theme");
		colorThemePref.setListener(new ValueSelectListener(this));
		trackViewPref = (MyListPreference) findPreference("track_view_details");
		trackViewPref.setListener(new FilterSelectListener(this));
		mapViewTypePref = (MyListPreference) findPreference("map_view_type");
		mapViewTypePref.setListener(new HeightSelectListener(this));

		userHeightPref = (UnitEditTextPreference) findPreference("user_height");
		userHeightPref.setValidator(new UserHeightPreferenceListener(this));
		userWeightPref = (UnitEditTextPreference) findPreference("user_weight");
		userWeightPref.setValidator(new DistanceEditListener(this));
		userAgePref = (UnitEditTextPreference) findPreference("user_age");
		userAgePref.setValidator(new AgeEditListener(this));

		// Usually has no effect yet, since resumed is still false; onResume repeats it.
		updatePreferenceValues();
	}

	@Override
	public final void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	public final void onResume() {
		// Set before refreshing, because updatePreferenceValues requires resumed.
		resumed = true;

		updatePreferenceValues();

		super.onResume();
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		// May be called by the pager before onCreate, which is why updatePreferenceValues
		// null-checks every widget.
		setFragmentActive(isVisibleToUser);

		super.setUserVisibleHint(isVisibleToUser);
	}
}
