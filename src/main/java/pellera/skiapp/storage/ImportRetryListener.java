/*
 * Resumes start-up once the user confirms the import failure dialog: unpacks initial content, then
 * runs the migration check, carrying the import error forward to the final report.
 */
package pellera.skiapp.storage;

import android.content.DialogInterface;

final class ImportRetryListener implements DialogInterface.OnClickListener
{
	private ImportTask task;
	private Exception error;
	
	ImportRetryListener(ImportTask task, Exception error)
	{
		this.task = task;
		this.error = error;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		this.task.owner.unpackInitialContent(this.task.context);
		this.task.owner.migrateIfNeeded(this.task.context, this.task.listener, this.error, this.task.reinit);
	}
}
