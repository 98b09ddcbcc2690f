/*
 * Runs subclass work off the UI thread through AsyncTask behind a modal progress dialog. After
 * start(), onPreExecute shows an indeterminate dialog the user cannot cancel and calls
 * onBeforeWork; doInBackground runs doWork; onPostExecute closes the dialog and reports to onError
 * or onSuccess.
 */
package pellera.skiapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import pellera.skiapp.migrate.error.MigrationException;

/**
 * Abstract base class for a task that must run in background.
 * Shows a modal progress dialog showing the given message.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Void, Void> {

	private Exception error;

	private ProgressDialog progressDialog;

	public final Context context;

	private final String message;

	protected BackgroundTask(final Context context, final String message) {
		this.context = context;
		this.message = message;
	}

	protected abstract void onError(Exception error);

	protected abstract void onSuccess();

	protected abstract void onBeforeWork();

	protected abstract void doWork() throws MigrationException;

	/**
	 * Any exception from doWork is kept in error instead of escaping the worker thread, so it
	 * reaches onError on the UI thread.
	 */
	private Void runInBackground() {
		try {
			this.doWork();
		} catch (final Exception error) {
			this.error = error;
		}
		return null;
	}

	/**
	 * An AsyncTask instance executes only once, so each task object can be started once; the null
	 * parameter is ignored.
	 */
	public final void start() {
		this.execute(new Void[1]);
	}

	@Override
	protected Void doInBackground(final Void[] params) {
		return this.runInBackground();
	}

	@Override
	protected void onPostExecute(final Void result) {
		// On failure the dialog is dismissed before onError runs, whereas onSuccess runs while the
		// dialog is still showing.
		if (this.error != null) {
			this.progressDialog.dismiss();
			this.onError(this.error);
			return;
		}

		this.onSuccess();
		this.progressDialog.dismiss();
	}

	@Override
	protected void onProgressUpdate(final Void[] values) {
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage(this.message);
		this.progressDialog.setIndeterminate(true);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setCancelable(false); // user cannot cancel the dialog
		this.progressDialog.show();
		this.onBeforeWork();
	}

}
