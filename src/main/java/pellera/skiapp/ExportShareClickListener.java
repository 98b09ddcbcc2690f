/*
 * Same export dispatch as ExportClickListener, with type 0 for KMZ, 1 for GPX and 2 for XLS, and
 * every branch passing true where that class passes false. The file name is the typed text plus
 * the matching extension. Any other type does nothing.
 */
package pellera.skiapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import pellera.skiapp.export.ExportTask;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.gpx.AsyncGpxExportTask;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.kml.AsyncKmzExportTask;

final class ExportShareClickListener implements DialogInterface.OnClickListener {
	/**
	 * Format selector; only 0, 1 and 2 start an export.
	 */
	private int type;
	private EditText input;
	private Activity activity;
	/**
	 * Used only by the KMZ branch.
	 */
	private UnitFormatter track;
	private StageTimeline timeline;
	private int index;

	ExportShareClickListener(final int type, final EditText input,
			final Activity activity, final UnitFormatter track, final StageTimeline timeline,
			final int index) {
		this.type = type;
		this.input = input;
		this.activity = activity;
		this.track = track;
		this.timeline = timeline;
		this.index = index;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		if (type == 0) {
			final String fileName = this.input.getText().toString() + ".kmz";
			final BackupFile exportFileName = new BackupFile(fileName);
			final AsyncKmzExportTask task = new AsyncKmzExportTask(this.activity,
					this.track, this.timeline, index, true, exportFileName, false);
			task.execute();
		} else if (type == 1) {
			final String fileName = this.input.getText().toString() + ".gpx";
			final BackupFile exportFileName = new BackupFile(fileName);
			final AsyncGpxExportTask task = new AsyncGpxExportTask(
					(SkiApplication) activity.getApplication(), index, true,
					exportFileName);
			task.execute();
		} else if (type == 2) {
			// For example, typing week2 gives week2.xls.
			final String fileName = this.input.getText().toString() + ".xls";

			// Launched with start() instead of execute(), like the XLS branch of the non-share
			// listener.
			new ExportTask((SkiApplication) activity.getApplication(), index, true,
					new BackupFile(fileName)).start();
		}
	}
}
