/*
 * Runs a pending data migration in the background. On success it creates the stages directory of
 * the new version and goes on to the user directories and session start. On failure it reports to
 * the listener and stops.
 */
package pellera.skiapp.storage;

import android.content.Context;

import pellera.skiapp.BackgroundTask;
import pellera.skiapp.DataMigrator;
import pellera.skiapp.ErrorListener;
import pellera.skiapp.migrate.error.MigrationException;

final class MigrationTask extends BackgroundTask
{
	private ContentStorage owner;
	private ErrorListener listener;
	/**
	 * An earlier error, such as a failed import, forwarded so the final start-up report still
	 * carries it.
	 */
	private Exception error3;
	private boolean reinit;
	private DataMigrator migrator;
	
	MigrationTask(ContentStorage owner, Context context, String message, DataMigrator migrator, ErrorListener listener, Exception exception, boolean reinit)
	{
		super(context, message);
		this.owner = owner;
		this.migrator = migrator;
		this.listener = listener;
		this.error3 = exception;
		this.reinit = reinit;
	}

	/**
	 * No further start-up step runs after a migration failure.
	 */
	@Override
	protected final void onError(Exception exception)
	{
		// Migration error - Program not startable
		if(this.listener != null) { this.listener.onError(exception); }
	}

	@Override
	protected final void onSuccess()
	{
		this.owner.prepareStagesDir(); // Created after migration to maintain an intact version
		this.owner.ensureUserDirs(this.context, this.listener, this.error3, this.reinit);
	}

	@Override
	protected final void onBeforeWork() { /* Nothing to do before migration */ }

	@Override
	protected final void doWork() throws MigrationException
	{ this.migrator.migrate(null); }
}
