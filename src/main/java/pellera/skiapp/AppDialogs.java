/*
 * Builds and shows the app's AlertDialogs from static methods. Each method takes the calling
 * Activity for resources and context, and sends button presses to listener objects built with the
 * data they need. Most dialogs first look up a stage or segment in a StageTimeline and return
 * silently when it is missing. The two export dialogs share state with handleExportResult: on API
 * 19 or newer they store the item index in pendingExportIndex and launch a document picker with
 * request codes 2001 to 2006. The Activity must pass the result back to handleExportResult, which
 * starts the matching export task; on older versions the user types a path into a dialog instead.
 */
package pellera.skiapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import pellera.skiapp.storage.ContentStorage;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;
import pellera.skiapp.segment2.SegmentView;
import pellera.skiapp.segment2.StageView;
import pellera.skiapp.gpx.AsyncGpxExportTask;
import pellera.skiapp.kml.AsyncKmzExportTask;
import pellera.skiapp.lite.R;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.notify.SessionNotifier;
import pellera.skiapp.segment.LabelProvider;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.export.ExportTask;

/**
 * Helper class creating the application's dialogs.
 */
public final class AppDialogs {

    // index of the stage or segment waiting for the file chosen by the user
    private static int pendingExportIndex = -1;

    /**
     * Yes hands the activity to LocationSettingsClickListener; No has a null listener, so that
     * button only dismisses the dialog.
     */
    public static void showEnableGpsDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.enable_gps_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.enable_gps_dialog_message));

        builder.setPositiveButton(activity.getResources().getString(R.string.yes),
                new LocationSettingsClickListener(activity));
        builder.setNegativeButton(activity.getResources().getString(R.string.no), null);

        builder.show();
    }

    /**
     * Call this from the Activity's onActivityResult with its arguments unchanged. The request
     * code selects the format and whether a stage or a segment is exported, the returned data URI
     * names the target document, and pendingExportIndex names the item. Example: code 2005 with
     * RESULT_OK and a URI starts a GPX task with isSegmentExport true; code 2002 starts the same
     * task with false.
     */
    public static void handleExportResult(
            Activity activity,
            int requestCode,
            int resultCode,
            Intent resultData) {
        // 2001..2003: stage export (kmz, gpx, xls), 2004..2006: segment export (kmz, gpx, xls)
        if (requestCode < 2001
                || requestCode > 2006) {
            // unrecognized request code. Just ignore
            return;
        }

        // App-wide objects come from the SkiApplication instance; the UnitFormatter returned by
        // getTrackStore is passed only to the KMZ task.
        SkiApplication app = (SkiApplication)activity.getApplication();
        UnitFormatter units = app.getTrackStore();
        StageTimeline cache = app.getCache();
        // resultData can be null when the picker returns without data, so the URI is taken only
        // when an Intent is present.
        final Uri saveUri = (resultData != null) ? resultData.getData() : null;
        // The index is copied once and is not reset here, so it keeps its value until the next
        // export dialog overwrites it.
        final int stageIndex = pendingExportIndex;

        // Cancellation, a missing URI or an unset index (-1, its initial value) each end the call
        // without starting a task.
        if (resultCode != Activity.RESULT_OK || saveUri == null || stageIndex == -1) {
            return; // no uri (or no stage) selected; nothing to do
        }

        // One BackupFile wraps the chosen URI and the activity, and it is handed to whichever task
        // runs.
        BackupFile callback = new BackupFile(saveUri, activity);

        // Codes 2004..2006 mark segment exports and 2001..2003 stage exports, matching the codes
        // assigned in the two export dialogs.
        boolean isSegmentExport = (requestCode >= 2004);

        switch (requestCode) {
            // perform export
            case 2001:
            case 2004:
                AsyncKmzExportTask kmzTask = new AsyncKmzExportTask(
                        activity, units, cache, stageIndex, isSegmentExport, callback,false);
                kmzTask.execute();
                break;

            case 2002:
            case 2005:
                AsyncGpxExportTask gpxTask = new AsyncGpxExportTask(
                        app, stageIndex, isSegmentExport, callback);
                gpxTask.execute();
                break;

            case 2003:
            case 2006:
                // The KMZ and GPX tasks are run with execute(), while ExportTask is run with
                // start().
                ExportTask exportTask = new ExportTask(
                        app, stageIndex, isSegmentExport, callback);
                exportTask.start();
                break;

            // This branch is unreachable for accepted codes, because the range check above admits
            // only 2001..2006.
            default:
                break;
        }
    }

    /**
     * Non-cancelable notice that puts the announce interval, in whole seconds, between two message
     * strings. The value from getAnnounceInterval is divided by 1000 and truncated by the int
     * cast, so 45500 shows as 45. The pro-labelled positive button goes to ShowHelpClickListener;
     * the neutral OK button only closes the dialog.
     */
    public static void showVoiceLimitDialog(Activity activity, AppSettings controller) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.voicelimit_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.voicelimit_dialog_message1) + " " +
                           (int) (controller.getAnnounceInterval() / 1000L) + " " +
                           activity.getResources().getString(R.string.voicelimit_dialog_message2) + " " +
                           activity.getResources().getString(R.string.buy_pro_version));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.app_name_pro), new ShowHelpClickListener(activity));
        builder.setNeutralButton(activity.getResources().getString(R.string.ok), null);
        builder.show();
    }

    /**
     * Builds a status text from the notifier's current point and shows it with an OK button and a
     * usage-hints button. A null notifier shows nothing. The first line depends on
     * notifier.isRunning(). When currentState() returns null, a single line from
     * gps_status_message_5 replaces the detail block.
     */
    public static void showGpsStatusDialog(
            Activity activity,
            AppSettings controller,
            SessionNotifier notifier,
            SpeedCurve speedCurve,
            UnitFormatter units) {
        if (notifier == null) {
            return; // nothing to do
        }
        // currentState() is read once, so every detail line describes the same point.
        SkiPoint p = notifier.currentState();
        // buf holds the header lines and subbuf the detail lines. subbuf stays empty when there is
        // no point, and it is appended after a blank line in both cases.
        StringBuffer buf = new StringBuffer();
        StringBuffer subbuf = new StringBuffer();
        buf.append(notifier.isRunning() ?
                      activity.getResources().getString(R.string.gps_status_message_1) :
                      activity.getResources().getString(R.string.gps_status_message_2));
        buf.append("\n");

        // construct message
        if (p != null) {
            // levelFor must return an index within the gps_accuracy_state array, or the lookup two
            // lines below throws ArrayIndexOutOfBoundsException.
            String[] levels = activity.getResources().getStringArray(R.array.gps_accuracy_state);

            subbuf.append(activity.getResources().getString(R.string.gps_status_satellites))
             .append(": ").append(p.mode).append("\n");
            subbuf.append(activity.getResources().getString(R.string.gps_status_accuracy))
             .append(": ").append(levels[p.levelFor(speedCurve)]).append(" (");
            // The accuracy line reads "label: level (distance)", with p.width formatted by the
            // unit formatter inside the parentheses.
            units.appendDistance(subbuf, p.width);
            subbuf.append(")\n");
            subbuf.append(activity.getResources().getString(R.string.gps_status_latitude))
             .append(": ");
            // Latitude is passed with true here, and longitude below with false, to the same
            // static coordinate formatter.
            UnitFormatter.appendCoordinate(subbuf, p.position.latitude, true);
            subbuf.append("\n");
            subbuf.append(activity.getResources().getString(R.string.gps_status_longitude))
             .append(": ");
            UnitFormatter.appendCoordinate(subbuf, p.position.longitude, false);
            subbuf.append("\n");
            subbuf.append(activity.getResources().getString(R.string.gps_status_altitude))
             .append(": ");
            // Altitude is narrowed to float for appendAltitude, and p.height is what the velocity
            // line formats through appendSpeed.
            units.appendAltitude(subbuf, (float) p.position.altitude);
            subbuf.append("\n");
            subbuf.append(activity.getResources().getString(R.string.gps_status_velocity))
             .append(": ");
            units.appendSpeed(subbuf, p.height);
            subbuf.append("\n");
        } else {
            buf.append(activity.getResources().getString(R.string.gps_status_message_5)).append("\n");
        }
        // Example with a running notifier and a point: gps_status_message_1, a newline, a blank
        // line, then six lines for satellites, accuracy, latitude, longitude, altitude and
        // velocity.
        buf.append("\n").append(subbuf);

        // create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.gps_status_title));
        builder.setMessage(buf.toString());

        // add buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), null);
        // The usage-hints label is shared with showLowGpsDialog, but here the button goes to
        // ShowSettingsClickListener.
        builder.setNeutralButton(activity.getResources().getString(R.string.lowgps_dialog_usage_hints),
                new ShowSettingsClickListener(activity));

        // show dialog
        builder.show();
    }

    /**
     * Non-cancelable notice that places the value of settings.getEnabledFlags() between two
     * message strings, followed by the buy-pro text. The same saveAndFinish flag is passed to both
     * button listeners, FinishOrHideClickListener and FinishIfEnabledClickListener, so either
     * button receives it.
     */
    public static void showSegmentLimitDialog(
            Activity activity,
            AppSettings settings,
            boolean saveAndFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.segment_limited_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.segment_limited_dialog_message1)
                              + settings.getEnabledFlags()
                              + activity.getResources().getString(R.string.segment_limited_dialog_message2) + " " +
                              activity.getResources().getString(R.string.buy_pro_version));
        builder.setCancelable(false);

        // add buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.app_name_pro), new FinishOrHideClickListener(saveAndFinish, activity));
        builder.setNeutralButton(
                activity.getResources().getString(R.string.ok), new FinishIfEnabledClickListener(saveAndFinish, activity));

        // show dialog
        builder.show();
    }

    /**
     * Shows a single-line field prefilled with the segment title from the shared label provider; a
     * missing segment for stageIndex shows nothing. EditNameClickListener is given the EditText
     * itself, not its text, plus the timeline and the index, so what it can read is the field's
     * content when the button is pressed.
     */
    public static void showRenameSegmentDialog(
            Activity activity, StageTimeline cache, int stageIndex) {
        Segment segment = cache.getSegment(stageIndex);

        if (segment == null) {
            return;
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.segment_rename_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.segment_rename_dialog_message));

        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);

        // retrieve title using segment metadata extractor
        LabelProvider extractor = AndroidMetaDataPostprocessor.getInstance();
        String trackName = extractor.title(segment);
        editText.setText(trackName);
        builder.setView(editText);

        // create buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.segment_rename_dialog_positive),
                new EditNameClickListener(editText, cache, stageIndex));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Starts a segment export in format typeIndex (0 kmz, 1 gpx, 2 xls). The checks run in this
     * order: limit check, segment lookup, then either the document picker or a path-entry dialog.
     * When controller.isAppActive() returns true, the export limit dialog is shown and nothing
     * else happens, even if no segment exists at stageIndex.
     */
    public static void showExportSegmentDialog(
            Activity activity, StageTimeline cache, int stageIndex, int typeIndex) {
        SkiApplication app = (SkiApplication)activity.getApplication();
        AppSettings controller = app.getController();
        UnitFormatter units = app.getTrackStore();
        ContentStorage source = app.getLocationSource();
        // ACTION_CREATE_DOCUMENT is available from this level, and this flag chooses between the
        // picker branch and the dialog branch below.
        boolean supportsExportCallback = Build.VERSION.SDK_INT >= 19; // KITKAT
        Segment segment = cache.getSegment(stageIndex);

        // check if premium
        if (controller.isAppActive()) {
            showExportLimitDialog(activity);
            return;
        }

        if (segment == null) {
            return; // segment not found
        }

        // create suggested base name
        LabelProvider extractor = AndroidMetaDataPostprocessor.getInstance();
        Resources resources = activity.getResources();
        // The suggested name is "description - title typeName", where typeName is derived from
        // segment.state. toSafeFileName then turns it into the base name used by both branches.
        String name = extractor.description(segment) + " - " + extractor.title(segment) + " "
                + Segment.typeName(resources, segment.state);
        String safeName = TrackBuffer.toSafeFileName(name);

        if (supportsExportCallback) {
            // use ACTION_CREATE_DOCUMENT to request the file name
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            // On API 19+ this method only records the index in the static field and launches the
            // picker; handleExportResult finishes the export later, keyed by the request code set
            // below.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Any MIME type is accepted, so the format is conveyed only by the extension in the
            // suggested title.
            intent.setType("*/*");

            // set the requested file name and extension
            int requestCode = 0;
            // A typeIndex outside 0..2 leaves requestCode at 0 with no suggested title, and
            // handleExportResult ignores code 0 because it is below 2001.
            if (typeIndex == 0) {
                intent.putExtra(Intent.EXTRA_TITLE, safeName + ".kmz");
                requestCode = 2004;
            } else if (typeIndex == 1) {
                intent.putExtra(Intent.EXTRA_TITLE, safeName + ".gpx");
                requestCode = 2005;
            } else if (typeIndex == 2) {
                intent.putExtra(Intent.EXTRA_TITLE, safeName + ".xls");
                requestCode = 2006;
            }

            // allow onActivityResult to detect the invoked segment index
            pendingExportIndex = stageIndex;

            // locate using Storage Access Framework (Android 4.4 KITKAT or newer)
            activity.startActivityForResult(intent, requestCode);
            // The index must already be stored when startActivityForResult runs, since the result
            // arrives with only the request code. Stage and segment exports share the one field,
            // so the latest request wins. Returning here skips the path-entry dialog used on older
            // versions.
            return;
        }

        // create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // typeIndex must be a valid index into export_formats in this branch; the format name is
        // used only in the message text.
        String[] types = activity.getResources().getStringArray(R.array.export_formats);
        String typeName = types[typeIndex];
        builder.setTitle(activity.getResources().getString(R.string.export_segment_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.export_segment_dialog_message1) + " "
                              + typeName + " "
                              + activity.getResources().getString(R.string.export_segment_dialog_message2));

        // add edit text for input
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);

        // The suggested path is backupName() with the safe name appended directly, with no
        // separator or extension added here. The cursor is then placed at its end.
        String fileDirPath = source.backupName();
        String suggestedPath = fileDirPath + safeName;
        editText.setText(suggestedPath);
        editText.setSelection(suggestedPath.length());
        builder.setView(editText);

        // create buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.export_segment_dialog_save),
                new ExportShareClickListener(typeIndex, editText, activity, units, cache, stageIndex));
        // The Save button's ExportShareClickListener is constructed with the format index, the
        // EditText, the unit formatter, the timeline and the index.
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Confirms deletion of the segment containing stageIndex and previews it through a
     * SegmentView. The lookup takes two steps: getStageDataAt gives the SegmentTrack and
     * indexContaining gives the position inside it. A null track gives index -1 and a null
     * segment, so nothing is shown.
     */
    public static void showDeleteSegmentDialog(
            Activity activity, StageTimeline cache, int stageIndex, boolean isPro) {
        SkiApplication app = (SkiApplication)activity.getApplication();
        SegmentTrack data = cache.getStageDataAt(stageIndex);
        int segmentIndex = (data != null) ? data.indexContaining(stageIndex) : -1;
        Segment segment = (data != null) ? data.segmentAt(segmentIndex) : null;

        if (segment == null) {
            return; // segment not found
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.segment_delete_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.segment_delete_dialog_message));

        SegmentView content = new SegmentView(app, data, segmentIndex, true);
        View segmentView = content.createDefaultView(activity);
        builder.setView(segmentView);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.segment_delete_dialog_positive),
                new DeleteItemClickListener(cache, stageIndex, false, activity));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Non-cancelable notice that names the timeline's last stage through its description. Both
     * buttons receive saveAndFinish: the pro-labelled one through FinishAndHelpClickListener and
     * OK through FinishClickListener2.
     */
    public static void showStageViewLimitDialog(
            Activity activity,
            StageTimeline cache,
            boolean saveAndFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.stageviewlimit_dialog_title));

        LabelProvider formatter = AndroidMetaDataPostprocessor.getInstance();
        Stage segment = cache.getLastStage();
        String name = formatter.description(segment);
        builder.setMessage(activity.getResources().getString(R.string.stageviewlimit_dialog_message1) + name
                + activity.getResources().getString(R.string.stageviewlimit_dialog_message2) + " " +
                activity.getResources().getString(R.string.buy_pro_version));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.app_name_pro), new FinishAndHelpClickListener(saveAndFinish, activity));
        builder.setNeutralButton(
                activity.getResources().getString(R.string.ok), new FinishClickListener2(saveAndFinish, activity));

        // show dialog
        builder.show();
    }

    /**
     * Generic non-cancelable notice that goes by position, not by parameter name: message becomes
     * the title and error the body. It uses the platform's android.R.string.ok rather than the
     * app's own ok string.
     */
    public static void showMessageDialog(Activity activity, String message, String error) {
        // create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(message);

        // set message and property
        builder.setMessage(error);
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(activity.getResources().getString(android.R.string.ok), null);

        // show the created dialog
        builder.show();
    }

    /**
     * Takes a plain Context rather than an Activity. The dialog is cancelable, and OK is handled
     * by ClearDataClickListener.
     */
    public static void showInstallTtsDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Resources resources = context.getResources();
        builder.setTitle(resources.getString(R.string.install_google_tts_dialog_title));
        builder.setMessage(resources.getString(R.string.install_google_tts_dialog_message));
        builder.setCancelable(true);

        // button listeners
        builder.setPositiveButton(resources.getString(R.string.ok), new ClearDataClickListener(context));
        builder.setNegativeButton(resources.getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Yes hands the activity to EnableBluetoothClickListener; No only dismisses the dialog.
     */
    public static void showEnableBluetoothDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Resources resources = activity.getResources();
        builder.setTitle(resources.getString(R.string.enable_bluetooth_dialog_title));
        builder.setMessage(resources.getString(R.string.enable_bluetooth_dialog_message));

        builder.setPositiveButton(resources.getString(R.string.yes), new EnableBluetoothClickListener(activity));
        builder.setNegativeButton(resources.getString(R.string.no), null);

        builder.show();
    }

    /**
     * Shows a dialog asking the user to let the app ignore battery optimizations.
     * Only shown on Android 6.0 (API level 23) or newer.
     *
     * @param activity  a reference to the current context
     * @param controller    the AppSettings handed to the button listener
     */
    public static void showDisableBatteryOptimizationDialog(Activity activity, AppSettings controller) {
        boolean validAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!validAPI) {
            // nothing to do if target SDK doesn't support battery optimizations
            return;
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.disable_battery_optimization_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.disable_battery_optimization_message));
        // The dialog is not cancelable and has a single OK button, so it closes only through
        // GrantPermissionClickListener.
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.ok),
                new GrantPermissionClickListener(activity, controller));

        builder.show();
    }

    /**
     * Shows the segment containing stageIndex together with the neighbours reported by mergeFlags,
     * then confirms through SelectItemClickListener with the timeline, the index and the settings.
     * The lookup is the same two-step track-and-index search as in the delete dialog, and a
     * missing segment shows nothing.
     */
    public static void showResolveSegmentDialog(
            Activity activity, StageTimeline cache, int stageIndex) {
        SkiApplication app = (SkiApplication)activity.getApplication();
        AppSettings controller = app.getController();
        SegmentTrack group = cache.getStageDataAt(stageIndex);
        int segmentIndex = (group != null) ? group.indexContaining(stageIndex) : -1;
        Segment segment = (group != null) ? group.segmentAt(segmentIndex) : null;

        if (segment == null) {
            return; // segment not found
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.segment_resolve_dialog_title));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);

        // Views stack top to bottom as the following segment (bit 2), the current segment, then
        // the preceding segment (bit 1). Example: flags 3 gives three views, flags 1 gives current
        // then previous, and flags 0 gives only the current one.
        int flags = group.mergeFlags(segmentIndex, true, controller);
        // flag 2: include the following segment
        if ((flags & 2) != 0) {
            // segmentIndex + 1 and segmentIndex - 1 are used only when the matching bit is set. So
            // mergeFlags must set bit 2 only when a following segment exists, and bit 1 only when
            // a preceding one does.
            SegmentView next = new SegmentView(app, group, segmentIndex + 1, true);
            View nextView = next.createDefaultView(activity);
            content.addView(nextView);
        }
        SegmentView current = new SegmentView(app, group, segmentIndex, true);
        View currentView = current.createDefaultView(activity);
        content.addView(currentView);
        // flag 1: include the preceding segment
        if ((flags & 1) != 0) {
            SegmentView previous = new SegmentView(app, group, segmentIndex - 1, true);
            View previousView = previous.createDefaultView(activity);
            content.addView(previousView);
        }
        builder.setView(content);

        builder.setMessage(activity.getResources().getString(R.string.segment_resolve_dialog_message));

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.segment_resolve_dialog_positive),
                new SelectItemClickListener(cache, stageIndex, controller));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Stage counterpart of showExportSegmentDialog, using request codes 2001..2003. The stage is
     * looked up and its body loaded with loadBody before the limit check, and a null body is
     * reported only after that check. So a missing stage shows nothing, while a body that fails to
     * load shows the load-error dialog unless the limit dialog came first.
     */
    public static void showExportStageDialog(
            Activity activity, StageTimeline cache, int stageIndex, int typeIndex) {
        SkiApplication app = (SkiApplication)activity.getApplication();
        AppSettings controller = app.getController();
        UnitFormatter units = app.getTrackStore();
        ContentStorage source = app.getLocationSource();
        boolean supportsExportCallback = Build.VERSION.SDK_INT >= 19; // KITKAT
        Stage segment = cache.getStageAt(stageIndex);

        if (segment == null) {
            return;  // segment not found
        }
        SegmentTrack data = segment.loadBody();

        // check if premium
        if (controller.isAppActive()) {
            showExportLimitDialog(activity);
            return;
        }

        if (data == null) {
            // file not found
            showStageLoadErrorDialog(activity);
            return;
        }

        // create suggested base name
        LabelProvider extractor = AndroidMetaDataPostprocessor.getInstance();
        // The base name comes from ContentStorage.toSafeName with the shared label provider,
        // whereas the segment dialog assembles its own name and uses TrackBuffer.toSafeFileName.
        String safeName = ContentStorage.toSafeName(extractor, segment);

        if (supportsExportCallback) {
            // use ACTION_CREATE_DOCUMENT to request the file name
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");

            // set the requested file name and extension
            int requestCode = 0;
            // This is the segment mapping shifted down by three: kmz 2001, gpx 2002, xls 2003. Any
            // other typeIndex keeps 0, which handleExportResult ignores.
            if (typeIndex == 0) {
                intent.putExtra(Intent.EXTRA_TITLE, safeName + ".kmz");
                requestCode = 2001;
            } else if (typeIndex == 1) {
                intent.putExtra(Intent.EXTRA_TITLE, safeName + ".gpx");
                requestCode = 2002;
            } else if (typeIndex == 2) {
                intent.putExtra(Intent.EXTRA_TITLE, safeName + ".xls");
                requestCode = 2003;
            }

            // allow onActivityResult to detect the invoked stage index
            pendingExportIndex = stageIndex;

            // locate using Storage Access Framework (Android 4.4 KITKAT or newer)
            activity.startActivityForResult(intent, requestCode);
            // Ends the picker branch; the export continues in handleExportResult once the Activity
            // receives the result.
            return;
        }

        // create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String[] types = activity.getResources().getStringArray(R.array.export_formats);
        String typeName = types[typeIndex];
        builder.setTitle(activity.getResources().getString(R.string.export_stage_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.export_stage_dialog_message1) + " "
                              + typeName + " "
                              + activity.getResources().getString(R.string.export_stage_dialog_message2));

        // add edit text for input
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);

        // Same path suggestion as the segment dialog: the backup name plus the safe base name,
        // with the cursor at the end.
        String fileDirPath = source.backupName();
        String suggestedPath = fileDirPath + safeName;
        editText.setText(suggestedPath);
        editText.setSelection(suggestedPath.length());
        builder.setView(editText);

        // create buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.export_stage_dialog_save),
                new ExportClickListener(typeIndex, editText, activity, units, cache, stageIndex));
        // ExportClickListener is built with the same six arguments that ExportShareClickListener
        // gets in the segment dialog.
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Confirms deletion of a stage, previewed by a StageView whose rebuildSlots result becomes the
     * dialog content. RemoveItemClickListener receives the timeline, the index, false and the
     * activity. A missing stage shows nothing.
     */
    public static void showDeleteStageDialog(
            Activity activity, StageTimeline cache, int stageIndex, boolean isPro) {
        SkiApplication root = (SkiApplication)activity.getApplication();
        Stage segment = cache.getStageAt(stageIndex);

        if (segment == null) {
            return; // segment not found
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.stage_delete_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.stage_delete_dialog_message));

        StageView view = new StageView(activity, root, segment, false, true);
        View content = view.rebuildSlots();
        builder.setView(content);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.stage_delete_dialog_positive),
                new RemoveItemClickListener(cache, stageIndex, false, activity));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Offers three choices: quit (StartServiceClickListener), continue in the background
     * (FinishClickListener) or cancel (CancelClickListener). The dialog is built with create() and
     * then shown, which gives the same visible result as builder.show().
     */
    public static void showQuitDialog(Activity activity) {
        // create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // get strings from provided activity
        Resources resources = activity.getResources();
        String message = resources.getString(R.string.quit_dialog_title);
        String message1 = resources.getString(R.string.quit_dialog_message);
        String quit = resources.getString(R.string.quit_dialog_quit);
        String background = resources.getString(R.string.quit_dialog_background);
        String cancel = resources.getString(R.string.quit_dialog_cancel);

        // set message
        builder.setTitle(message);
        builder.setMessage(message1);
        builder.setCancelable(true);
        builder.setPositiveButton(quit, new StartServiceClickListener(activity));
        builder.setNeutralButton(background, new FinishClickListener(activity));
        builder.setNegativeButton(cancel, new CancelClickListener());

        // create dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks the system to exempt this package from battery optimizations on API 23 or newer. If no
     * activity handles the intent, startActivity throws ActivityNotFoundException. A
     * non-cancelable yes/no dialog is then shown instead, whose Yes button goes to
     * ReloadClickListener with the settings object.
     */
    public static void requestIgnoreBatteryOptimization(Activity activity, AppSettings controller) {
        boolean validAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!validAPI) {
            // nothing to do if target SDK doesn't support battery optimizations
            return;
        }

        try {
            // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS is an intent for Android API level 23
            // (Android Marshmallow)
            String activityName = activity.getPackageName();
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The data URI is "package:" followed by getPackageName(); for a package a.b it is
            // package:a.b.
            intent.setData(Uri.parse("package:" + activityName));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            // the request could not be started; let the user confirm manually instead
            validAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            if (validAPI) {
                // create dialog builder and set title and message
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                Resources resources = activity.getResources();
                builder.setTitle(resources.getString(R.string.fake_confirm_disable_battery_optimization_dialog_title));
                builder.setMessage(resources.getString(R.string.fake_confirm_disable_battery_optimization_message));
                builder.setCancelable(false);

                // create buttons
                builder.setPositiveButton(
                        activity.getResources().getString(R.string.yes),
                        new ReloadClickListener(controller));
                builder.setNegativeButton(activity.getResources().getString(R.string.no), null);

                // show dialog
                builder.show();
            }
        }
    }

    /**
     * Lets the user pick a new state for the segment containing stageIndex. The segment is shown
     * above radio buttons inflated from override_segment_sublayout, with the button matching
     * segment.state checked: 0 hold, 1 walk, 2 lift, 3 downhill. Any other state leaves all four
     * unchecked.
     */
    public static void showOverrideSegmentDialog(
            Activity activity, StageTimeline cache, int stageIndex) {
        final SkiApplication app = (SkiApplication)activity.getApplication();
        SegmentTrack group = cache.getStageDataAt(stageIndex);
        int segmentIndex = (group != null) ? group.indexContaining(stageIndex) : -1;
        Segment segment = (group != null) ? group.segmentAt(segmentIndex) : null;

        if (segment == null) {
            return; // segment not found
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.segment_override_dialog_title));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        SegmentView view = new SegmentView(app, group, segmentIndex, true);
        View segmentView = view.createDefaultView(activity);
        content.addView(segmentView);

        // create radio buttons
        View overrideView = activity.getLayoutInflater().inflate(R.layout.override_segment_sublayout, null);
        content.addView(overrideView);

        // The findViewById results are cast without checks, so all four ids must exist in
        // override_segment_sublayout, or setChecked below throws NullPointerException.
        RadioButton holdButton = (RadioButton)overrideView.findViewById(R.id.radioButton_hold);
        RadioButton walkButton = (RadioButton)overrideView.findViewById(R.id.radioButton_walk);
        RadioButton liftButton = (RadioButton)overrideView.findViewById(R.id.radioButton_lift);
        RadioButton skiButton = (RadioButton)overrideView.findViewById(R.id.radioButton_downhill);

        switch (segment.state) {
            case 3:
                skiButton.setChecked(true);
                break;
            case 2:
                liftButton.setChecked(true);
                break;
            case 0:
                holdButton.setChecked(true);
                break;
            case 1:
                walkButton.setChecked(true);
                break;
            default:
                break;
        }

        // RadioChoiceClickListener below is given the four button objects, so their checked state
        // when the button is pressed is what it can read.
        builder.setView(content);

        builder.setMessage(activity.getResources().getString(R.string.segment_override_dialog_message));

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.segment_override_dialog_positive),
                new RadioChoiceClickListener(
                        cache, stageIndex, holdButton, walkButton, liftButton, skiButton));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Shown when the licence check fails. Not cancelable; OK closes the activity.
     */
    public static void showLicenceCheckFailedDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.licence_error_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.licence_error_dialog_message));
        builder.setCancelable(false);
        // FinishClickListener is the same listener the quit dialog uses for its background button.
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), new FinishClickListener(activity));
        builder.show();
    }

    /**
     * Non-cancelable notice, so the back key cannot dismiss it; its only button goes to
     * ExitClickListener.
     */
    public static void showStageNotFoundDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // get strings from provided activity
        Resources resources = activity.getResources();
        String message = resources.getString(R.string.stagenotfound_dialog_title);
        String message1 = resources.getString(R.string.stagenotfound_dialog_message);
        String ok = resources.getString(R.string.ok);

        // set message
        builder.setTitle(message);
        builder.setMessage(message1);
        builder.setCancelable(false);
        builder.setPositiveButton(ok, new ExitClickListener(activity));

        // create dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Picks the app name and store package from the integer resource version_type: 0 gives the
     * free name with package_lite, 1 the pro name with package_pro, 2 the dev name with
     * package_pro, and any other value the generic name with package_lite. The Rate, Later and
     * Never buttons all receive the settings object, and Rate also gets the package name.
     */
    public static void showRateAppDialog(Activity activity, AppSettings settings) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int type = activity.getResources().getInteger(R.integer.version_type);
        int name = 0;
        String packageName = null;
        switch (type) {
            case 0: // free & lite versions
                name = R.string.app_name_free;
                packageName = activity.getString(R.string.package_lite);
                break;
            case 1: // pro versions
                name = R.string.app_name_pro;
                packageName = activity.getString(R.string.package_pro);
                break;
            case 2: // development versions
                name = R.string.app_name_dev;
                packageName = activity.getString(R.string.package_pro);
                break;
            default: // unknown version type
                name = R.string.app_name;
                packageName = activity.getString(R.string.package_lite);
                break;
        }
        // Example: version_type 1 resolves app_name_pro, and the title becomes title1 + space and
        // quote + that name + quote and space + title2.
        final String appName = activity.getString(name);

        // set message
        builder.setTitle(activity.getString(R.string.rate_app_dialog_title1) +
                         " \"" + appName + "\" " +
                         activity.getString(R.string.rate_app_dialog_title2));
        builder.setMessage(activity.getString(R.string.rate_app_dialog_message1) + " " +
                         appName + " " +
                         activity.getString(R.string.rate_app_dialog_message2));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                          activity.getString(R.string.rate_app_dialog_positive),
                          new RateAppClickListener(activity, packageName, settings));
        builder.setNeutralButton(
                          activity.getString(R.string.rate_app_dialog_neutral),
                          new LaterClickListener(settings));
        builder.setNegativeButton(
                          activity.getString(R.string.rate_app_dialog_negative),
                          new NeverRateClickListener(settings));
        builder.show();
    }

    /**
     * Shows the segment containing stageIndex and confirms the split through ResetClickListener,
     * which receives only the timeline and the index.
     */
    public static void showSplitStageDialog(
            Activity activity, StageTimeline cache, int stageIndex) {
        SkiApplication app = (SkiApplication)activity.getApplication();
        SegmentTrack data = cache.getStageDataAt(stageIndex);
        int segmentIndex = (data != null) ? data.indexContaining(stageIndex) : -1;
        Segment segment = (data != null) ? data.segmentAt(segmentIndex) : null;

        if (segment == null) {
            return; // segment not found
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.split_stage_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.split_stage_dialog_message));

        SegmentView content = new SegmentView(app, data, segmentIndex, true);
        View segmentView = content.createDefaultView(activity);
        builder.setView(segmentView);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.split_stage_dialog_positive),
                new ResetClickListener(cache, stageIndex));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Same layout as showStageNotFoundDialog, but with the segment strings and
     * CloseAppClickListener.
     */
    public static void showSegmentNotFoundDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // get strings from provided activity
        Resources resources = activity.getResources();
        String message = resources.getString(R.string.segnotfound_dialog_title);
        String message1 = resources.getString(R.string.segnotfound_dialog_message);
        String ok = resources.getString(R.string.ok);

        // set message
        builder.setTitle(message);
        builder.setMessage(message1);
        builder.setCancelable(false);
        builder.setPositiveButton(ok, new CloseAppClickListener(activity));

        // create dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Offers to combine a stage with the one before it. indexAt maps stageIndex to a position,
     * selPos, and the stages at selPos and selPos - 1 are fetched; if either is null, nothing is
     * shown. The current stage is drawn above the previous one, and PairClickListener receives the
     * two Stage objects, previous first, rather than indices.
     */
    public static void showResolveStageDialog(Activity activity, StageTimeline cache, int stageIndex) {
        SkiApplication app = (SkiApplication)activity.getApplication();
        int selPos = cache.indexAt(stageIndex);
        Stage segment = cache.getStage(selPos);
        Stage previous = cache.getStage(selPos - 1);

        if (segment == null || previous == null) {
            return; // stage(s) not found
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.stage_resolve_dialog_title));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        StageView currentView = new StageView(activity, app, segment, false, true);
        View currentStage = currentView.rebuildSlots();
        content.addView(currentStage);
        StageView previousView = new StageView(activity, app, previous, false, true);
        View previousStage = previousView.rebuildSlots();
        content.addView(previousStage);
        builder.setView(content);

        builder.setMessage(activity.getResources().getString(R.string.stage_resolve_dialog_message));

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.stage_resolve_dialog_positive),
                new PairClickListener(cache, previous, segment));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Cancelable notice: the usage-hints neutral button goes to GpsSettingsClickListener, and OK
     * only closes the dialog.
     */
    public static void showLowGpsDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // get strings from provided activity
        Resources resources = activity.getResources();
        String message = resources.getString(R.string.lowgps_dialog_title);
        String message1 = resources.getString(R.string.lowgps_dialog_message);
        String ok = resources.getString(R.string.ok);
        String settings = resources.getString(R.string.lowgps_dialog_usage_hints);

        // set message
        builder.setTitle(message);
        builder.setMessage(message1);
        builder.setCancelable(true);
        builder.setNeutralButton(settings, new GpsSettingsClickListener(activity));
        builder.setPositiveButton(ok, null);

        // create dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stage counterpart of showRenameSegmentDialog: the field is prefilled with the stage title,
     * and RenameClickListener receives the timeline, the index and the EditText.
     */
    public static void showRenameStageDialog(Activity activity, StageTimeline cache, int stageIndex) {
        Stage segment = cache.getStageAt(stageIndex);

        if (segment == null) {
            return;
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.stage_rename_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.stage_rename_dialog_message));

        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);

        // retrieve title using stage metadata extractor
        LabelProvider extractor = AndroidMetaDataPostprocessor.getInstance();
        String trackName = extractor.title(segment);
        editText.setText(trackName);
        builder.setView(editText);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.stage_rename_dialog_positive),
                new RenameClickListener(cache, stageIndex, editText));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Cancelable information dialog with a single OK button and no listener.
     */
    public static void showGpsUsageDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // get strings from provided activity
        Resources resources = activity.getResources();
        String message = resources.getString(R.string.gpsusage_dialog_title);
        String message1 = resources.getString(R.string.gpsusage_dialog_message);
        String ok = resources.getString(R.string.ok);

        // set message
        builder.setTitle(message);
        builder.setMessage(message1);
        builder.setCancelable(true);
        builder.setPositiveButton(ok, null);

        // create dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Lists the entries of export_formats_description, and ConfirmClickListener receives the
     * position of the tapped item. Returns without a dialog when getStageAt finds nothing at
     * stageIndex.
     */
    public static void showSegmentExportFormatDialog(
            Activity activity, StageTimeline cache, int stageIndex) {
        Stage segment = cache.getStageAt(stageIndex);
        if (segment == null) {
            return; // no item selected
        }

        // create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.export_format_choose_title));

        // set listener
        builder.setItems(
                R.array.export_formats_description,
                new ConfirmClickListener(activity, cache, stageIndex));

        // add Cancel button
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show the created dialog
        builder.show();
    }

    /**
     * Opens the URL held in pro_version_market_url through an ACTION_VIEW intent.
     */
    public static void openProVersionMarket(Activity activity) {
        // open the market page of the pro version
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(activity.getResources().getString(R.string.pro_version_market_url)));
        activity.startActivity(intent);
    }

    /**
     * Same as showSegmentExportFormatDialog, except that taps go to ImportClickListener.
     */
    public static void showStageExportFormatDialog(
            Activity activity, StageTimeline cache, int stageIndex) {
        Stage segment = cache.getStageAt(stageIndex);
        if (segment == null) {
            return; // no item selected
        }

        // create dialog builder
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.export_format_choose_title));

        // set listener
        builder.setItems(
                R.array.export_formats_description,
                new ImportClickListener(activity, cache, stageIndex));

        // add Cancel button
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show the created dialog
        builder.show();
    }

    /**
     * Non-cancelable share-limit notice: the pro-labelled button goes to
     * ShowRationaleClickListener, and OK only closes the dialog.
     */
    public static void showShareLimitDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.sharelimit_dialog_title));

        builder.setMessage(activity.getResources().getString(R.string.sharelimit_dialog_message) + " " +
                           activity.getResources().getString(R.string.buy_pro_version));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.app_name_pro), new ShowRationaleClickListener(activity));
        builder.setNeutralButton(activity.getResources().getString(R.string.ok), null);
        builder.show();
    }

    /**
     * Asks for a file name under which to store a stage. The stage must exist and its body must
     * load: a missing stage shows nothing, and a failed load shows the load-error dialog. The
     * field is prefilled with the same safe name the stage export uses, cursor at the end, and
     * WriteGpsFileClickListener receives the EditText, timeline, index and activity.
     */
    public static void showStoreStageAsDialog(Activity activity, StageTimeline cache, int stageIndex) {
        activity.getApplication();
        Stage segment = cache.getStageAt(stageIndex);

        if (segment == null) {
            return;
        }
        SegmentTrack data = segment.loadBody();

        // check if stage file was retrieved
        if (data == null) {
            showStageLoadErrorDialog(activity);
            return; // file not found
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.store_stage_as_input_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.store_stage_as_input_dialog_message));

        LabelProvider extractor = AndroidMetaDataPostprocessor.getInstance();
        String safeName = ContentStorage.toSafeName(extractor, segment);

        // set default file name
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        editText.setText(safeName);
        editText.setSelection(safeName.length());
        builder.setView(editText);

        builder.setPositiveButton(
                activity.getResources().getString(R.string.store_stage_as_input_dialog_save),
                new WriteGpsFileClickListener(editText, cache, stageIndex, activity));
        builder.setNegativeButton(activity.getResources().getString(R.string.cancel), null);

        // show dialog
        builder.show();
    }

    /**
     * Non-cancelable: the pro-labelled button goes to RetryClickListener, and OK only closes the
     * dialog.
     */
    public static void showBuyDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.buy_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.buy_dialog_message));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.app_name_pro), new RetryClickListener(activity));
        builder.setNeutralButton(activity.getResources().getString(R.string.ok), null);
        builder.show();
    }

    /**
     * The dialog appears only when some activity resolves ACTION_BATTERY_SAVER_SETTINGS
     * (resolveActivity returns null otherwise) and the API level is 23 or higher. The same intent
     * object goes to StartActivityClickListener, so the positive button targets the settings
     * screen that was checked; the neutral button only closes.
     */
    public static void showCheckBatteryOptimizationDialog(Activity activity) {
        // check if the battery saver settings can be opened
        Intent intent = new Intent(android.provider.Settings.ACTION_BATTERY_SAVER_SETTINGS);
        PackageManager manager = activity.getPackageManager();
        ResolveInfo info = manager.resolveActivity(intent, 0);
        boolean canRequest = info != null;
        boolean validAPI = canRequest
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (!validAPI) {
            return; // nothing to do
        }

        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources()
                .getString(R.string.check_battery_optimization_dialog_title));
        builder.setMessage(activity.getResources()
                .getString(R.string.check_battery_optimization_message));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                activity.getResources()
                .getString(R.string.check_battery_optimization_dialog_positive),
                new StartActivityClickListener(activity, intent));
        builder.setNeutralButton(
                activity.getResources()
                .getString(R.string.check_battery_optimization_dialog_negative),
                null);

        builder.show();
    }

    /**
     * Non-cancelable disclaimer whose only button hands the activity to
     * OpenGpsSettingsClickListener.
     */
    public static void showBackgroundGpsDisclaimerDialog(Activity activity) {
        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.skiapp_disclaimer_background_gps_dialog_title));
        builder.setMessage(activity.getResources().getString(R.string.skiapp_disclaimer_background_gps_dialog_message));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                activity.getResources().getString(R.string.ok),
                new OpenGpsSettingsClickListener(activity));

        builder.show();
    }

    /**
     * Checks location permissions in order and shows at most one dialog. Without
     * ACCESS_FINE_LOCATION it asks for that and returns. Otherwise, on API 29 (Q) or newer, it
     * asks for ACCESS_BACKGROUND_LOCATION if that is not granted; below 29, or with both granted,
     * nothing is shown. Example: fine granted, background denied, API 30 gives the background
     * dialog.
     */
    public static void showRequiresGpsPermissionDialog(Activity activity) {
        // first check if app uses FINE gps permissions
        boolean hasPermission = ContextCompat
                                .checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // ask user to grant FINE GPS
            // create dialog builder and set title and message
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.skiapp_requires_fine_gps_dialog_title));
            builder.setMessage(activity.getResources().getString(R.string.skiapp_requires_fine_gps_dialog_message));
            builder.setCancelable(false);

            // create buttons
            builder.setPositiveButton(
                    activity.getResources().getString(R.string.ok),
                    new RequestLocationClickListener(activity));

            // show dialog
            builder.show();
            // A single call never shows both dialogs; the background check runs only on a later
            // call, once fine location is granted.
            return;
        }

        // BACKGROUND GPS permission exists since API level 29
        boolean validAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (!validAPI) {
            return; // nothing else to do
        }

        hasPermission = ContextCompat
                                .checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            // ask user to grant BACKGROUND GPS
            // create dialog builder and set title and message
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getResources().getString(R.string.skiapp_requires_background_gps_dialog_title));
            builder.setMessage(activity.getResources().getString(R.string.skiapp_requires_background_gps_dialog_message));
            builder.setCancelable(false);

            // create buttons
            builder.setPositiveButton(
                    activity.getResources().getString(R.string.ok),
                    new RequestBackgroundLocationClickListener(activity));

            // show dialog
            builder.show();
            return;
        }
    }

    /**
     * Uses the same version_type mapping as showRateAppDialog, with the update strings. The dialog
     * is not cancelable: the positive button goes to RateAndFinishClickListener with the package
     * name, and the negative button to DismissAndFinishClickListener.
     */
    public static void showUpdateAppDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int type = activity.getResources().getInteger(R.integer.version_type);
        int name = 0;
        String packageName = null;
        switch (type) {
            case 0: // free & lite versions
                name = R.string.app_name_free;
                packageName = activity.getString(R.string.package_lite);
                break;
            case 1: // pro versions
                name = R.string.app_name_pro;
                packageName = activity.getString(R.string.package_pro);
                break;
            case 2: // development versions
                name = R.string.app_name_dev;
                packageName = activity.getString(R.string.package_pro);
                break;
            default: // unknown version type
                name = R.string.app_name;
                packageName = activity.getString(R.string.package_lite);
                break;
        }
        final String appName = activity.getString(name);

        // set message
        builder.setTitle(activity.getString(R.string.update_app_dialog_title1) +
                         " \"" + appName + "\" " +
                         activity.getString(R.string.update_app_dialog_title2));
        builder.setMessage(activity.getString(R.string.update_app_dialog_message1) + " " +
                         appName + " " +
                         activity.getString(R.string.update_app_dialog_message2));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(
                          activity.getString(R.string.update_app_dialog_positive),
                          new RateAndFinishClickListener(activity, packageName));
        builder.setNegativeButton(
                          activity.getString(R.string.update_app_dialog_negative),
                          new DismissAndFinishClickListener(activity));
        builder.show();
    }

    /**
     * Non-cancelable error with a fixed title and only an OK button. Used by showExportStageDialog
     * and showStoreStageAsDialog when loadBody returns null.
     */
    private static void showStageLoadErrorDialog(Activity activity) {
        // create dialog builder and set title and message
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Unable to load stage body");
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), null);

        // show dialog
        builder.show();
    }

    /**
     * Shown by both export dialogs when controller.isAppActive() returns true. The pro-labelled
     * button goes to HelpClickListener, and OK only closes the dialog.
     */
    private static void showExportLimitDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(R.string.exportlimit_dialog_title));

        builder.setMessage(activity.getResources().getString(R.string.exportlimit_dialog_message) + " " +
                         activity.getResources().getString(R.string.buy_pro_version));
        builder.setCancelable(false);

        // create buttons
        builder.setPositiveButton(activity.getResources().getString(R.string.app_name_pro), new HelpClickListener(activity));
        builder.setNeutralButton(activity.getResources().getString(R.string.ok), null);
        builder.show();
    }
}
