/*
 * Lets the user scrub through one recorded segment with a seek bar and shows the motion label and
 * recent samples at the chosen point. onCreate resolves the segment from the sequenceNumber extra,
 * either from a stored stage body or, for the sequence still being recorded, from a segment
 * started by the pipeline. It then wires the seek bar and renders the initial position. Each
 * progress change maps the bar position to a sample index, shows that sample's label and hands up
 * to 16 samples ending there to the bars view.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import pellera.skiapp.AppDialogs;
import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.segment.Kinematics;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.views.AnalysisBarsView;
import pellera.skiapp.views.SegmentDetailsStateButton;

public class SegmentAnalyzeActivity extends Activity implements SeekBar.OnSeekBarChangeListener
{
	private int currentIndex;
	private SegmentTrack session;
	private Segment trackState;
	private UnitFormatter store;
	private AppSettings recorder;
	private SpeedCurve settings;
	private SegmentDetailsStateButton stateButton;
	private TextView statusText;
	private AnalysisBarsView analysisView;
	private int sequenceIndex = 0;
	private int sampleCount = 0;
	private int maxProgress;
	private int progressPadding;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		currentIndex = 0;
		setContentView(R.layout.segment_analyze);
		store = ((SkiApplication)getApplication()).getTrackStore();
		recorder = ((SkiApplication)getApplication()).getController();
		settings = ((SkiApplication)getApplication()).getConfig();
		StageTimeline timeline = ((SkiApplication)getApplication()).getCache();
		// getExtras must be non-null; a missing sequenceNumber defaults to -1, which skips loading
		// and leads to the not-found dialog.
		int sequenceNumber = getIntent().getExtras().getInt("sequenceNumber", -1);
		session = sequenceNumber >= 0 ? timeline.getStageAt(sequenceNumber).loadBody() : null;

		if (sequenceNumber >= 0 && session != null) {
			// The sequence that equals the timeline's next sequence is treated as the one in
			// progress, so a fresh segment labelled with the current-state text is started instead
			// of looking one up.
			if (timeline.getNextSequence() == sequenceNumber) {
				String label = getResources().getString(R.string.current_state_text);
				sequenceIndex = session.size();
				trackState = ((SkiApplication)getApplication()).getPipeline().startSegment(label);
			} else {
				sequenceIndex = session.indexContaining(sequenceNumber);
				trackState = session.segmentAt(sequenceIndex);
			}
		}

		// When no segment resolves, the seek bar is never given a listener and the fields it needs
		// stay unset, so onProgressChanged only runs after this setup.
		if (trackState == null) {
			AppDialogs.showSegmentNotFoundDialog(this);
		} else {
			sampleCount = trackState.pointCount;
			SeekBar seekBar = (SeekBar)findViewById(R.id.segment_details_seekBar);
			seekBar.setOnSeekBarChangeListener(this);
			maxProgress = seekBar.getMax();
			// One twentieth of the bar is padding at each end: with a max of 100, padding is 5 and
			// the usable span is 90.
			progressPadding = maxProgress / 20;
			maxProgress -= 2 * progressPadding;
			stateButton = (SegmentDetailsStateButton)findViewById(R.id.segmentDetailsStateButton);
			statusText = (TextView)findViewById(R.id.status_output);
			analysisView = (AnalysisBarsView)findViewById(R.id.analysis_drawView);
			// Called once by hand so the initial bar position is rendered before the user touches
			// it.
			onProgressChanged(seekBar, seekBar.getProgress(), false);
		}
		
		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Maps progress onto 0..sampleCount. With padding 5, span 90 and 180 samples, progress 50
		// gives 45 * 180 / 90 = 90. Progress 0 gives a negative index clamped to 0, and progress
		// 100 gives 190, clamped to 180.
		currentIndex = (progress - progressPadding) * sampleCount / maxProgress;
		currentIndex = currentIndex <= sampleCount ? currentIndex : sampleCount;
		currentIndex = currentIndex < 0 ? 0 : currentIndex;
		
		if (trackState.points != null && statusText != null) {
			// The displayed sample is the one before currentIndex, so index 0 and 1 both show
			// points[0], and index sampleCount shows the last point.
			int idx = (currentIndex - 1) >= 0 ? (currentIndex - 1) : 0;
			String status = trackState.points[idx] != null
				? trackState.points[idx].getLabel()
				: null;
			statusText.setText(status);
			
			int count = (idx + 1);
			// At most 16 samples are passed, fewer near the start: idx 4 yields 5 samples.
			count = count > 16 ? 16 : count;
			Kinematics[] samples = new Kinematics[count];
			
			for(int i = 0; i < count; ++i) {
				// Samples are ordered newest first, with samples[0] being points[idx] and each
				// next entry one step earlier.
				samples[i] = trackState.points[idx - i];
			}
			
			analysisView.setSamples(samples);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
