package pellera.skiapp.export;

import android.os.AsyncTask;
import android.widget.Toast;

import pellera.skiapp.ProgressNotification;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;
import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Builds the document on the UI thread in onPreExecute and writes it in doInBackground. Document
 * elements report progress back through the ProcessingMonitor methods.
 */
public final class ExportTask extends AsyncTask implements ProcessingMonitor {

    /** Activity that uses this task */
    private final SkiApplication activity;

    /** Index of segment to export */
    private final int segmentIndex;

    /** True iff only one segment ought to be exported */
    private final boolean singleSegment;

    /** Target file for export */
    private final BackupFile target;

    /** Total number of elements that will be processed */
    private long total;

    /** Number of elements processed so far */
    private long processed;

    /** Next number of processed elements that triggers a status update */
    private long nextReport;

    /** True iff the task is still running */
    private boolean running;

    /** Message shown to the user when finished */
    private String message = "";

    /** Notification bar entry that shows the status */
    private ProgressNotification notification;

    /** Document that is to be exported */
    private ExportDocument document;

    /**
     * Object constructor
     * @param activity activity that uses this task
     * @param index Index of segment to export
     * @param singleSegment True iff only one segment ought to be exported
     * @param target Target file for export
     */
    public ExportTask(final SkiApplication activity, final int index, final boolean singleSegment,
                      final BackupFile target) {
        this.activity = activity;
        this.segmentIndex = index;
        this.singleSegment = singleSegment;
        this.target = target;
    }

    /**
     * Adds all segments of the track containing the segment to the export document
     */
    private void exportSegments() {
        // Looks up the track that contains segmentIndex; all of that track's segments are
        // exported, numbered from 1.
        final SegmentTrack segmentTrack = activity.getCache().getStageDataAt(segmentIndex);
        if (segmentTrack != null) {
            // If no track is found, document stays null and writeFile reports failure.
            notification = new ProgressNotification(this.activity,
                    activity.getString(R.string.export_stage_notification_title));
            // create document root
            this.document = TrackMapView.appTitle(this.activity);

            // This loop variable hides the field and counts segments within the track.
            for (int segmentIndex = 0; segmentIndex < segmentTrack.size(); segmentIndex++) {
                final Segment segment = segmentTrack.segmentAt(segmentIndex);
                TrackMapView.addTrack(activity, AndroidMetaDataPostprocessor.getInstance(),
                        this.document, segmentIndex + 1, segment, this);
            }
        }
    }
    /**
     * Resets the internal state of this process and exports a document to file
     */
    private Void writeFile() {
        // Elements created while building the document only raise total. elementProcessed ignores
        // calls until running is set here.
        processed = 0L;
        nextReport = 0L;
        running = true;

        final ExportDocument doc = document;
        try {
            if (doc != null) {
                OutputStream output = target.openOutput();
                try {
                    TrackMapView.exportXls(activity, doc, output);
                } finally {
                    output.close();
                }
                this.message = activity.getString(R.string.export_success1) +
                        target.getName() +
                        activity.getString(R.string.export_success2);
            } else {
                // A null document means no segment was found, which is reported as a failed
                // export.
                message = activity.getString(R.string.export_fail1) +
                            target.getName() +
                            activity.getString(R.string.export_fail2);
            }
        } catch (IOException ex) {
            message = activity.getString(R.string.export_fail1) +
                    target.getName() +
                    activity.getString(R.string.export_fail2) +
                    " " +
                    ex.getLocalizedMessage();
        }
        // From here on, elementProcessed calls are ignored.
        running = false;
        return null;
    }

    /**
     * An AsyncTask runs only once; calling start a second time throws IllegalStateException.
     */
    public final void start() {
        super.execute();
    }

    @Override
    public final void addMonitoredElement() {
        // Called from MonitoredTask constructors while onPreExecute builds the document.
        total++;
    }

    @Override
    protected final Object doInBackground(final Object[] args) {
        return writeFile();
    }

    @Override
    public final void elementProcessed() {
        if (running) {
            processed++;
            // Throttles updates. A total of 5000 gives delta 50, so one report per 50 elements;
            // totals under 2000 report every 20.
            if (processed >= nextReport) {
                // update progress data
                final long delta = total / 100;
                nextReport = processed + ((delta < 20) ? 20 : delta);

                // calculate current progress
                double progress = 0.0;
                // A total of 0 reports 0.0, and processed beyond total is capped at 1.0.
                if (total > 0)
                    progress = (total > processed) ? processed / (double) total : 1.0;
                publishProgress(new Double[]{progress});
            }
        }
    }

    /**
     *  After background execution has finished, notify the user
     * @param result unused argument
     */
    @Override
    protected final void onPostExecute(final Object result) {
        // notification is null when no segment was found.
        if (notification != null)
            notification.cancel2();
        Toast.makeText(activity, message, 1).show();
    }

    /**
     * Before starting background execution, build the document
     * that is to be exported
     */
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        if (singleSegment) {
            // only one track shall be exported
            final Segment segment = activity.getCache().getSegment(segmentIndex);
            if (segment != null) {
                notification =
                        new ProgressNotification(this.activity,
                                activity.getString(R.string.export_segment_notification_title));
                // create document root
                document = TrackMapView.appTitle(this.activity);
                TrackMapView.addTrack(activity, AndroidMetaDataPostprocessor.getInstance(),
                        this.document, 1, segment, this);
            }
        } else
            exportSegments();
    }

    /**
     * Updates the notification bar entry to show the current progress
     * @param progress Progress value between 0.0 and 1.0
     */
    @Override
    protected final void onProgressUpdate(final Object[] progress) {
        // convert progress to percent
        final Double[] progressDouble = (Double[]) progress;
        // Progress is published only while writing a built document, and notification is created
        // together with that document. Example: 0.456 becomes 45.
        notification.setProgress((int) (progressDouble[0] * 100.0));
    }
}
