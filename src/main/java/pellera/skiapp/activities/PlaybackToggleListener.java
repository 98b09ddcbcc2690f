/*
 * Starts or pauses the replay provider when the toggle button's checked state changes.
 */
package pellera.skiapp.activities;

import android.widget.CompoundButton;

import pellera.skiapp.ReplayLocationProvider;

/** listener that implements the start / pause button */
final class PlaybackToggleListener implements CompoundButton.OnCheckedChangeListener {
	PlaybackToggleListener(StatisticsFragment statisticsFragment, ReplayLocationProvider playback) {
		this.statisticsFragment = statisticsFragment;
		this.playback = playback;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked gives setPlaying(true) and unchecked gives setPlaying(false), whether the change
		// came from a tap or from setChecked in code.
		this.playback.setPlaying(isChecked);
	}
	private StatisticsFragment statisticsFragment;
	private ReplayLocationProvider playback;
}
