/*
 * Sends seek bar progress to the replay provider as its playback speed.
 */
package pellera.skiapp.activities;

import android.widget.SeekBar;

import pellera.skiapp.ReplayLocationProvider;

/** listener that implements playback speed seek bar change */
final class PlaybackSpeedListener implements SeekBar.OnSeekBarChangeListener {
	PlaybackSpeedListener(StatisticsFragment statisticsFragment, ReplayLocationProvider playback) {
		this.statisticsFragment = statisticsFragment;
		this.playback = playback;
	}
	/**
	 * fromUser is not checked, so progress set from code, such as StatisticsFragment's
	 * setProgress, is forwarded too, and the value is passed unscaled.
	 */
	@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { this.playback.setSpeed(progress); }
	@Override public void onStartTrackingTouch(SeekBar seekBar) { }
	@Override public void onStopTrackingTouch(SeekBar seekBar) { }
	
	private StatisticsFragment statisticsFragment;
	private ReplayLocationProvider playback;
}
