/*
 * Writes a backup file in the background: with overwrite set, doWork goes through writeData to the
 * engine's backupEncrypted, otherwise through readData to backup, with this task as progress
 * reporter. The storage is notified and then left inactive while the work runs, and cleanup
 * switches it active again. The user can cancel the progress dialog, and the result is shown with
 * the create_backup titles.
 */
package pellera.skiapp.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.storage.ContentStorage;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;

import java.io.IOException;

/**
 * Erstellt ein Backup.
 */
public final class CreateBackupTask extends BackupTask {
    private final BackupFile backupFile;
    private final boolean overwrite;
    private final ContentStorage settings;

    /**
     * Initialisiert den Task.
     *
     * @param activity   übergeordnete Activity.
     * @param settings   Datenspeicher
     * @param engine     Backup-Manager
     * @param backupFile das Backup, das erstellt wird.
     * @param overwrite  falls <code>true</code>, wird <code>writeData</code> statt
     *                   <code>readData</code> verwendet.
     */
    public CreateBackupTask(Activity activity, ContentStorage settings, BackupManager engine,
                            BackupFile backupFile, boolean overwrite) {
        super(activity, engine, R.string.create_backup_succeeded,
                R.string.create_backup_cancelled,
                R.string.create_backup_failed,
                true);
        this.settings = settings;
        this.backupFile = backupFile;
        this.overwrite = overwrite;
    }

    @Override
    protected final ProgressDialog createProgressDialog() {
        ProgressDialog result = new ProgressDialog(activity);
        String message = activity.getResources().getString(R.string.create_backup_progress) + " \"" + backupFile.getName() + "\"...";
        result.setMessage(message);
        return result;
    }

    @Override
    protected final void doWork() throws IOException {
        if (overwrite) {
            writeData(backupFile);
        } else {
            readData(backupFile);
        }
    }

    @Override
    protected final void prepare() {
        // prepare runs on the main thread before doInBackground, so listeners are notified before
        // the backup work starts.
        settings.setActive(true);
        settings.notifyListeners();
        settings.setActive(false);
    }

    @Override
    protected final void cleanup() {
        settings.setActive(true);
        // cleanup runs after both a normal end and a cancellation, so only a cancelled run
        // discards the partial file; a failed run keeps it.
        if (isCancelled()) {
            backupFile.discard();
        }
    }
}
