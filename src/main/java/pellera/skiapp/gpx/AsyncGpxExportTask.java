/*
 * Exports either one cached segment or every segment of a cached stage to a GPX file, building the
 * XML tree on the UI thread and writing it on a background thread. onPreExecute picks the segment
 * or stage path, creates a progress notification and fills gpxRoot, passing this task as the
 * ProcessingMonitor to each Waypoint. doInBackground writes the file and prepares a toast text,
 * and onPostExecute cancels the notification and shows it. The monitor counters are shared:
 * denominator grows as elements are registered, and numerator advances only while doInBackground
 * runs.
 */
package pellera.skiapp.gpx;

import android.os.AsyncTask;
import android.widget.Toast;

import pellera.skiapp.ProgressNotification;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;
import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;

import java.io.IOException;

public class AsyncGpxExportTask extends AsyncTask<Void, Double, Void> implements ProcessingMonitor {

	private final SkiApplication globalState;
	private final int sequenceNumber;
	private final boolean segmentNotStage;
	private final BackupFile documentReference;
	private GpxRoot gpxRoot;
	/**
	 * Set on the background thread and read in onPostExecute; it stays empty only if
	 * doInBackground never assigns it.
	 */
	private String toastMessage = "";
	/**
	 * Stays null when the segment or stage is not in the cache, so no notification is created.
	 */
	private ProgressNotification progressNotification;
	private long numerator;
	private long denominator;
	/**
	 * Numerator value at which the next progress update is published, used to throttle
	 * notification updates.
	 */
	private long progressUpdateThreshold;
	private boolean running;

	/**
	 * @param state Application context
	 * @param sequenceNr Segment or stage ID number (matching ID of the currently loaded segment or stage)
	 * @param isSegmentToGpx True, if a segment should be converted to GPX, false if a stage should be converted instead.
	 * @param destinationFile Destination of the GPX file to be stored.
	 */
	public AsyncGpxExportTask(final SkiApplication state, final int sequenceNr,
                              final boolean isSegmentToGpx, final BackupFile destinationFile) {
		super();
		globalState = state;
		sequenceNumber = sequenceNr;
		segmentNotStage = isSegmentToGpx;
		documentReference = destinationFile;
	}

	@Override
	public void addMonitoredElement() {
		// Counts elements registered before processing starts; this is the divisor used by
		// getProgress.
		++denominator;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Counters are reset here rather than in the constructor, so registrations made during
		// onPreExecute are kept in the denominator.
		numerator = 0;
		progressUpdateThreshold = 0;
		running = true;
		// gpxRoot is null when the cache lookup in onPreExecute found nothing, which produces the
		// failure message without an exception text.
		if (gpxRoot != null) {
			try {
				GpxTools.writeGpxToFile(globalState, gpxRoot, documentReference);
				toastMessage = globalState.getString(R.string.export_success1) + documentReference.getName() +
						globalState.getString(R.string.export_success2);
			}
			catch (IOException ex) {
				toastMessage = globalState.getString(R.string.export_fail1) + documentReference.getName() +
						globalState.getString(R.string.export_fail2) + " " + ex.getLocalizedMessage();
			}
		} else {
			toastMessage = globalState.getString(R.string.export_fail1) + documentReference.getName() +
                    globalState.getString(R.string.export_fail2);
		}
		running = false;
		return null;
	}
	@Override
	public void elementProcessed() {
		// Calls made outside doInBackground, for example while the tree is built, do not count
		// toward progress.
		if( running ) {
			++numerator;
			if( numerator >= progressUpdateThreshold ) {
				// The step is 1% of the total but at least 20 elements: denominator 5000 gives
				// steps of 50, and 1000 gives 20. The threshold starts at 0, so the first
				// processed element always publishes.
				progressUpdateThreshold = numerator + Math.max(denominator / 100, 20);
				publishProgress(getProgress());
			}
		}
	}

	public void execute() {
		// A one-element Void array satisfies the varargs signature; the parameters are ignored.
		super.execute(new Void[1]);
	}

	public double getProgress() {
		if (denominator > 0) {
			// With 250 of 1000 done this returns 0.25; once numerator reaches denominator it is
			// capped at 1.0, and with nothing registered it returns 0.0.
			return (denominator > numerator)? ((double) numerator) / denominator : 1.0;
		}
		return 0.0;
	}

	@Override
	protected void onPostExecute(final Void result) {
		if (progressNotification != null) {
			progressNotification.cancel2();
		}
		Toast.makeText(globalState, toastMessage, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if( segmentNotStage ) {
			prepareSegmentExport();
		}
		else {
			prepareStageExport();
		}
	}

	/**
	 * Runs on the UI thread from onPreExecute; the segment becomes track number 1 of a fresh
	 * GpxRoot, and bounds are computed only after all points are appended.
	 */
	private void prepareSegmentExport() {
		// Initializations that need to run from the UI thread
		final Segment segment = globalState.getCache().getSegment(sequenceNumber);
		if(segment != null) {
			StringBuffer msgBuffer = new StringBuffer();
			msgBuffer.append(globalState.getString(R.string.export_segment_notification_title));
			progressNotification = new ProgressNotification(globalState, msgBuffer.toString());
			// create GpxRoot from segment
			gpxRoot = GpxTools.buildInitializedGpxRoot(globalState);
			GpxTools.appendSegment(globalState, AndroidMetaDataPostprocessor.getInstance(), gpxRoot, 1, segment, this);
			GpxTools.enhanceMetadataBounds(gpxRoot);
		}
	}

	private void prepareStageExport() {
		final SegmentTrack stageData = globalState.getCache().getStageDataAt(sequenceNumber);
		if (stageData != null) {
			progressNotification = new ProgressNotification(globalState, globalState.getString(R.string.export_stage_notification_title));
			// create GpxRoot from all segments of the stage
			gpxRoot = GpxTools.buildInitializedGpxRoot(globalState);
			// Track numbers are 1-based, so the segment at index 0 becomes track 1.
			for( int segIdx=0; segIdx < stageData.size(); ++segIdx ) {
				GpxTools.appendSegment(globalState, AndroidMetaDataPostprocessor.getInstance(), gpxRoot, segIdx+1, stageData.segmentAt(segIdx), this);
			}
			GpxTools.enhanceMetadataBounds(gpxRoot);
		}
	}

	@Override
	protected void onProgressUpdate(final Double... values) {
		// Converts the 0..1 fraction to a percentage, for example 0.25 gives 25.
		progressNotification.setProgress((int)(values[0] * 100));
	}

}
