/*
 * Runs the import of the active package's data into the target package as a background task, then
 * continues the start-up chain. On success it unpacks initial content and runs the migration
 * check. On failure it shows a dialog whose button hands over to ImportRetryListener, which does
 * the same steps with the import error attached.
 */
package pellera.skiapp.storage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;

import pellera.skiapp.BackgroundTask;
import pellera.skiapp.ErrorListener;
import pellera.skiapp.migrate.error.MigrationException;
import pellera.skiapp.lite.R;

/**
 * Task to import the data of the active package into the target package
 */
final class ImportTask extends BackgroundTask
{
	/**
	 * Package-private so ImportRetryListener can read them to resume the start-up.
	 */
	final ContentStorage owner;
	final ErrorListener listener;
	private Exception error2;
	final boolean reinit;
	
	ImportTask(ContentStorage owner, Context context, String message, ErrorListener listener, Exception exception, boolean reinit)
	{
		super(context, message);
		this.owner = owner;
		this.listener = listener;
		this.error2 = exception;
		this.reinit = reinit;
	}

	@Override
	protected final void onError(Exception ex)
	{
		// Show the import failure and continue the start-up after confirmation
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		Resources res = this.context.getResources();
		builder.setTitle(res.getString(R.string.import_failed_dialog_title));
		builder.setMessage(res.getString(R.string.import_failed_dialog_message1) + ex.getMessage() + res.getString(R.string.import_failed_dialog_message2));
		builder.setPositiveButton(res.getString(R.string.ok), new ImportRetryListener(this, ex));
		// Not cancelable, so confirming is the only way out and start-up always resumes.
		builder.setCancelable(false);
		builder.show();
	}

	@Override
	protected final void onSuccess()
	{
		this.owner.unpackInitialContent(this.context);
		this.owner.migrateIfNeeded(this.context, this.listener, this.error2, this.reinit);
	}

	@Override
	protected final void onBeforeWork() { /* Nothing to do before import */ }

	@Override
	protected final void doWork() throws MigrationException
	{ this.owner.importContent(); }
}
