/*
 * Builds a KML tree for one segment or one stage of a StageTimeline and writes it as a KMZ file
 * off the UI thread, reporting progress in a notification and the outcome in a toast. onPreExecute
 * picks the segment or stage path and has KmlExporter build kmlRoot, passing this task as the
 * ProcessingMonitor. doInBackground then writes kmlRoot through KmlTools, and onPostExecute
 * cancels the notification and shows the message. The counters numerator and denominator are
 * shared by the monitor callbacks, the progress calculation and the background write.
 */
package pellera.skiapp.kml;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import pellera.skiapp.ProgressNotification;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.kmlexport.KmlExporter;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.monitor.ProcessingMonitor;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;
import pellera.skiapp.lite.R;

import java.io.IOException;

/**
 * Background task for calculating and exporting a KMZ.
 * This calculates and compiles the elements to export.
 * The actual file writing will be delayed until execute() is called.
 * The KMZ file name is set and obtained by DocumentReference.
 */
public class AsyncKmzExportTask
        extends AsyncTask<Void, Double, Void>
        implements ProcessingMonitor {

    /**
     * Set only while doInBackground writes the file, so elementProcessed ignores calls made at any
     * other time, such as while the tree is built in onPreExecute.
     */
    private boolean running;

    /**
     * Elements processed during the write, reset to 0 when doInBackground starts; denominator
     * counts elements registered through addMonitoredElement and is not reset anywhere in this
     * class.
     */
    private long numerator;
    private long denominator;
    /**
     * The value numerator must reach before the next progress update is published; starting at 0
     * makes the first processed element publish at once.
     */
    private long progressUpdateThreshold;

    private String toastMessage;

    private ProgressNotification progressNotification;
    private final Context context;
    private final UnitFormatter units;
    private final StageTimeline stages;
    private final int sequenceNumber;
    private final boolean segmentNotStage;
    private final BackupFile documentReference;
    private final boolean forWeb;

    /**
     * Stays null when the chosen segment or stage does not exist, which makes doInBackground
     * report failure without writing anything.
     */
    private KmlRoot kmlRoot;


    public AsyncKmzExportTask (Context context, UnitFormatter units, StageTimeline stages, int sequenceNumber,
                               boolean segmentNotStage, BackupFile documentReference,
                               boolean forWeb) {
        this.toastMessage = "";
        this.context = context;
        this.units = units;
        this.stages = stages;
        this.sequenceNumber = sequenceNumber;
        this.segmentNotStage = segmentNotStage;
        this.documentReference = documentReference;
        this.forWeb = forWeb;
    }


    /**
     * The notification is created in the same branch that sets kmlRoot, so it stays null when
     * there is no segment at sequenceNumber.
     */
    private void prepareSegmentExport () {
        Segment segment = stages.getSegment(sequenceNumber);
        if (segment != null) {
            KmlExporter kmlExporter = new KmlExporter(context, units, AndroidMetaDataPostprocessor.getInstance());
            progressNotification = new ProgressNotification(context, context.getString(R.string.export_segment_notification_title));
            kmlRoot = kmlExporter.exportSegment(segment, forWeb, this);
        }
    }


    private void prepareStageExport () {
        SegmentTrack stageData = stages.getStageDataAt(sequenceNumber);
        if (stageData != null) {
            KmlExporter kmlExporter = new KmlExporter(context, units, AndroidMetaDataPostprocessor.getInstance());
            progressNotification = new ProgressNotification(context, context.getString(R.string.export_stage_notification_title));
            kmlRoot = kmlExporter.exportStage(stageData, forWeb, this);
        }
    }


    /*
     * Methods from ProcessingMonitor
     */

    @Override
    public void addMonitoredElement () {
        // Each registered element raises the total that getProgress divides by.
        ++denominator;
    }


    @Override
    protected Void doInBackground (Void... params) {
        // Resetting the counters before raising running means only elements processed during this
        // write count toward progress.
        numerator = 0;
        progressUpdateThreshold = 0;
        running = true;
        if (kmlRoot != null) {
            try {
                KmlTools.writekmzToFile(context, kmlRoot, documentReference);
                // The message is only built here; onPostExecute shows it later on the UI thread.
                toastMessage = context.getString(R.string.export_success1) + documentReference.getName() + context.getString(R.string.export_success2);
            }
            catch (IOException exception) {
                // On a write error the failure text is followed by a space and the exception's
                // localized message.
                toastMessage = context.getString(R.string.export_fail1) + documentReference.getName() + context.getString(R.string.export_fail2) + " " + exception.getLocalizedMessage();
            }
        }
        else {
            // Without a prepared tree the same failure text is used, but with no exception detail.
            toastMessage = context.getString(R.string.export_fail1) + documentReference.getName() + context.getString(R.string.export_fail2);
        }
        running = false;
        return null;
    }


    /**
     * Advance the progress shown in the progress bar and set this via onProgressUpdate().
     * Note that the update of the progress bar may be suppressed entirely, despite elementProcessed() having been called.
     */
    @Override
    public void elementProcessed () {
        if (running) {
            ++numerator;
            if (numerator >= progressUpdateThreshold) {
                // Publishes about once per one percent of the total, but never more often than
                // every 20 elements: with denominator 5000 the step is 50, while 500 would give 5
                // and is raised to 20.
                long granularity = denominator / 100;
                if (granularity < 20) {
                    granularity = 20;
                }
                progressUpdateThreshold = numerator + granularity;
                publishProgress(getProgress());
            }
        }
    }


    public void execute () {
        // Starts the AsyncTask with a one-element Void array; doInBackground never reads its
        // parameters.
        execute(new Void[1]);
    }


    public double getProgress () {
        // Returns 0 while nothing is registered, 1 once numerator reaches denominator, otherwise
        // the ratio, so 250 of 1000 gives 0.25.
        return (denominator > 0) ? ((denominator > numerator) ? ((double) numerator) / ((double) denominator) : 1) : 0;
    }


    @Override
    protected void onPostExecute (Void result) {
        // The notification is null when preparation found no segment or stage.
        if (progressNotification != null) {
            progressNotification.cancel2();
        }
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }


    @Override
    protected void onPreExecute () {
        super.onPreExecute();
        // segmentNotStage decides whether sequenceNumber indexes a segment or a stage.
        if (segmentNotStage) {
            prepareSegmentExport();
        }
        else {
            prepareStageExport();
        }
    }


    @Override
    protected void onProgressUpdate (Double... values) {
        // Scales the 0 to 1 progress to a whole percentage, truncated toward zero, so 0.25 becomes
        // 25.
        progressNotification.setProgress((int) (values[0] * 100));
    }

}
