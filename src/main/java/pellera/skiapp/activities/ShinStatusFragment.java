/*
 * Shows live shin sensor readings as progress bars and checkboxes and lets the user edit the
 * AudioEffect settings of the service's shin feeder. Readings arrive through onSample and
 * onStateChanged; off the main thread, they go to the two poster Runnables, which replay the
 * latest values on the UI thread. The fragment is the feeder's listener only while it is both
 * visible and resumed. Hints, lifecycle callbacks and service updates all funnel into
 * refreshSettings, which attaches or detaches the listener. Edits go out through pushSettings when
 * ShinApplyClickListener fires.
 */
package pellera.skiapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import pellera.skiapp.ScalePair;
import pellera.skiapp.audio.effect.AudioEffect;
import pellera.skiapp.lite.R;
import pellera.skiapp.callback.StateListener;
import pellera.skiapp.services.ServiceListener;
import pellera.skiapp.services.SkiAppService;

/**
 * Shin status panel in the main tab view.
 */
public final class ShinStatusFragment extends Fragment implements StateListener, ServiceListener {
	/**
	 * Package-visible so the posters and the apply listener can reach runOnUiThread and
	 * getService. onActivityCreated requires it to be the host activity.
	 */
	final MainSwipeActivity activity;

	private final ShinProgressPoster progressPoster = new ShinProgressPoster(this);
	private final ShinCheckboxPoster checkboxPoster = new ShinCheckboxPoster(this);
	private View rootView;
	private ProgressBar leftProgress;
	private ProgressBar rightProgress;
	private ProgressBar aggregatedProgress;
	private ProgressBar balanceProgress;
	private CheckBox leftActiveCheck;
	private CheckBox rightActiveCheck;
	private EditText soundIntervalEdit;
	private EditText toneDurationEdit;
	private EditText visualIntervalEdit;
	private EditText lowFrequencyEdit;
	private EditText highFrequencyEdit;
	private EditText headRadiusEdit;
	private EditText angleRangeEdit;
	private Button applyButton;
	/**
	 * visible mirrors the pager hint and resumed mirrors the lifecycle. Listener registration
	 * requires both to be true.
	 */
	private boolean visible;
	private boolean resumed;

	public ShinStatusFragment(MainSwipeActivity activity) {
		this.activity = activity;
	}

	/**
	 * Balance returns to 50, which is what updateBalance produces for a bearing of 0; every other
	 * bar goes to 0.
	 */
	private void resetProgress() {
		if (leftProgress != null)
			leftProgress.setProgress(0);
		if (rightProgress != null)
			rightProgress.setProgress(0);
		if (aggregatedProgress != null)
			aggregatedProgress.setProgress(0);
		if (balanceProgress != null)
			balanceProgress.setProgress(50);
		if (leftActiveCheck != null)
			leftActiveCheck.setChecked(false);
		if (rightActiveCheck != null)
			rightActiveCheck.setChecked(false);
	}

	private static void setIntField(EditText field, int value) {
		if (field != null)
			field.setText(Integer.toString(value));
	}

	/**
	 * Trims the text and parses it as an int. A null field or empty or non-numeric text yields
	 * defaultValue, so a partly filled form keeps the feeder's current values.
	 */
	private static int readIntField(EditText field, int defaultValue) {
		int result = defaultValue;
		if (field != null) {
			String fieldString = field.getText().toString().trim();
			try {
				result = Integer.parseInt(fieldString);
			} catch (NumberFormatException e) {
				// Non-numeric input keeps the default value.
			}
		}

		return result;
	}

	/**
	 * Editing is allowed only when the app object exists and reports settings as enabled.
	 */
	private boolean canEdit() {
		boolean result = false;
		if (activity.getApp() != null)
			result = activity.getApp().isSettingsEnabled();
		return result;
	}

	/**
	 * With toEffectSettings true, reads each field, falling back to the feeder's current value,
	 * writes the result into the feeder, then calls itself once with false. With false it only
	 * fills the fields from the feeder. Both paths return early when canEdit is false.
	 */
	void pushSettings(AudioEffect feeder, boolean toEffectSettings) {
		if (!canEdit())
			return;
		int defaultSlowIntervalMillis = (int) feeder.getSlowIntervalMillis();
		// The tone duration is shown in hundredths of the slow interval. B = 0.05 with a 500 ms
		// interval gives 0.05 * 1000 * 100 / 500 = 10. setFilterParameters below turns 10 * 500 *
		// 1e-05 back into 0.05.
		int defaultToneDuration = Math.round(feeder.getCoefficientB() * 1000
				* 100 / defaultSlowIntervalMillis);
		int defaultFastIntervalMillis = (int) feeder.getFastIntervalMillis();
		// Coefficient A is scaled by 1000 for display and by 0.001 on the way back, so 0.09 and 90
		// correspond.
		int defaultHeadRadiusMillimeter = Math.round(feeder.getCoefficientA() * 1000);
		int defaultHighFrequencyL = Math.round(feeder.getUpperBound());
		int defaultLowFrequencyL = Math.round(feeder.getLowerBound());
		// The intervals and the angle are truncated by the casts, while the frequencies are
		// rounded. An untouched angle of 30.7 therefore comes back from a push as 30.0.
		int defaultAngleRangeDegrees = (int) feeder
				.getAngleDegrees();

		if (toEffectSettings) {
			int slowIntervalMillis = readIntField(soundIntervalEdit,
					defaultSlowIntervalMillis);
			int toneDuration = readIntField(toneDurationEdit, defaultToneDuration);
			int fastIntervalMillis = readIntField(visualIntervalEdit,
					defaultFastIntervalMillis);
			int headRadiusMillimeter = readIntField(headRadiusEdit,
					defaultHeadRadiusMillimeter);
			int lowFrequency = readIntField(lowFrequencyEdit, defaultLowFrequencyL);
			int highFrequency = readIntField(highFrequencyEdit, defaultHighFrequencyL);
			int angleRangeDegrees = readIntField(angleRangeEdit,
					defaultAngleRangeDegrees);

			feeder.setSlowIntervalMillis(slowIntervalMillis);
			feeder.setFastIntervalMillis(fastIntervalMillis);
			feeder.setGainRange(lowFrequency, highFrequency);
			feeder.setFilterParameters(toneDuration * slowIntervalMillis * 1e-05f,
					headRadiusMillimeter * 0.001f);
			feeder.setAngleDegrees((float) angleRangeDegrees);
			// Refills the fields from what the feeder's getters return after the setters ran,
			// rather than leaving the raw input.
			pushSettings(feeder, false);
		} else {
			setIntField(soundIntervalEdit, defaultSlowIntervalMillis);
			setIntField(toneDurationEdit, defaultToneDuration);
			setIntField(visualIntervalEdit, defaultFastIntervalMillis);
			setIntField(lowFrequencyEdit, defaultLowFrequencyL);
			setIntField(highFrequencyEdit, defaultHighFrequencyL);
			setIntField(headRadiusEdit, defaultHeadRadiusMillimeter);
			setIntField(angleRangeEdit, defaultAngleRangeDegrees);
		}
	}

	/**
	 * When registerListener is true and a feeder exists, attaches this fragment as listener and
	 * loads the fields, skipping the reset. Otherwise it detaches any feeder listener and clears
	 * the bars and checkboxes. With no service or no feeder, it always resets.
	 */
	private void refreshSettings(boolean registerListener) {
		AudioEffect feeder = null;
		SkiAppService service = activity.getService();
		if (service != null)
			feeder = service.getShinFeeder();
		if (feeder != null) {
			if (registerListener) {
				feeder.setListener(this);
				pushSettings(feeder, false);
				return;
			} else {
				feeder.setListener(null);
			}
		}
		resetProgress();

	}

	private static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Each scale is multiplied by 100 and truncated, so 0.456 becomes 45. A bearing of -45 gives
	 * 0, 0 gives 50 and 45 gives 100. A null sample leaves the bars unchanged.
	 */
	void updateBalance(ScalePair sample) {
		if (sample != null) {
			int leftL = (int)(100 * sample.scaleX);
			int rightL = (int)(100 * sample.scaleY);
			int aggregatedL = (int)(100 * sample.magnitude());
			int balance = (int) (50f * sample.bearing() / 45f + 50f);

			if (leftProgress != null)
				leftProgress.setProgress(leftL);
			if (rightProgress != null)
				rightProgress.setProgress(rightL);
			if (aggregatedProgress != null)
				aggregatedProgress.setProgress(aggregatedL);
			if (balanceProgress != null)
				balanceProgress.setProgress(balance);
		}
	}

	/**
	 * Off the main thread, progressPoster coalesces posts: while one is pending, only the stored
	 * sample is replaced, so the UI shows the newest sample and skips intermediate ones.
	 */
	@Override
	public final void onSample(final ScalePair sample) {
		// May be called from a background thread.
		if (isMainThread())
			updateBalance(sample);
		else
			progressPoster.post(sample);
	}

	/**
	 * refreshSettings runs on every call, even when visibility did not change, so repeated hints
	 * reload the fields again.
	 */
	public final void setVisibleState(boolean visible) {
		if (this.visible != visible)
			this.visible = visible;
		refreshSettings(this.visible && resumed);
	}

	/**
	 * Any inactive side clears all bars, so readings stay on screen only while both sides are
	 * active.
	 */
	void updateActiveChecks(boolean left, boolean right) {
		if (!left || !right)
			resetProgress();
		if (leftActiveCheck != null)
			leftActiveCheck.setChecked(left);
		if (rightActiveCheck != null)
			rightActiveCheck.setChecked(right);
	}

	/**
	 * Off the main thread, checkboxPoster coalesces updates so only the latest left and right pair
	 * reaches the UI.
	 */
	@Override
	public final void onStateChanged(boolean left, boolean right) {
		// May be called from a background thread.
		if (isMainThread())
			updateActiveChecks(left, right);
		else
			checkboxPoster.post(left, right);
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != activity) {
			throw new IllegalStateException(
					"this fragment class must be used within same MainSwipeActivity as passed to the constructor.");
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.shin_status_fragment, container, false);
		leftActiveCheck = (CheckBox) rootView.findViewById(R.id.leftActiveCheckbox);
		rightActiveCheck = (CheckBox) rootView.findViewById(R.id.rightActiveCheckbox);
		leftProgress = (ProgressBar) rootView.findViewById(R.id.leftProgressBar);
		rightProgress = (ProgressBar) rootView
				.findViewById(R.id.rightProgressBar);
		aggregatedProgress = (ProgressBar) rootView
				.findViewById(R.id.aggregatedProgressBar);
		balanceProgress = (ProgressBar) rootView
				.findViewById(R.id.balanceProgressBar);
		soundIntervalEdit = (EditText) rootView
				.findViewById(R.id.soundSignalIntervalEditText);
		toneDurationEdit = (EditText) rootView.findViewById(R.id.toneDurationShareEditText);
		visualIntervalEdit = (EditText) rootView
				.findViewById(R.id.visualSignalIntervalEditText);
		lowFrequencyEdit = (EditText) rootView.findViewById(R.id.lowFrequencyEditText);
		highFrequencyEdit = (EditText) rootView.findViewById(R.id.highFrequencyEditText);
		headRadiusEdit = (EditText) rootView.findViewById(R.id.headRadiusEditText);
		angleRangeEdit = (EditText) rootView.findViewById(R.id.angleRangeEditText);
		applyButton = (Button) rootView.findViewById(R.id.applySettingsButton);
		applyButton.setOnClickListener(new ShinApplyClickListener(this));

		// When editing is not allowed the whole settings panel is hidden; pushSettings also
		// returns early in that case.
		if (!canEdit()) {
			View settingsPanel = rootView.findViewById(R.id.settingsScrollView);
			if (settingsPanel != null)
				settingsPanel.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public final void onPause() {
		// resumed is cleared before detaching, so a later hint or service update cannot
		// re-register the listener until onResume runs.
		resumed = false;
		refreshSettings(false);
		super.onPause();
	}

	@Override
	public final void onResume() {
		// resumed is set before the refresh so a fragment that is already visible registers
		// immediately.
		resumed = true;
		super.onResume();
		refreshSettings(this.visible && resumed);
	}

	@Override
	public final void setUserVisibleHint(boolean isVisibleToUser) {
		setVisibleState(isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public final void onServiceUpdated(SkiAppService service) {
		// Redoes registration against whatever feeder the current service returns, under the same
		// visible-and-resumed rule.
		refreshSettings(this.visible && resumed);
	}
}
