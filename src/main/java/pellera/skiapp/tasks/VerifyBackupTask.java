/*
 * Checks a backup file in the background: checkContents selects measureBackup, which calls the
 * engine's verifyEncrypted, otherwise measureRestore, which calls verifyBackup. The returned size
 * is ignored; only a thrown BackupException matters. The user can cancel the progress dialog, and
 * prepare and cleanup have nothing to do.
 */
package pellera.skiapp.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import pellera.skiapp.backup.BackupException;
import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;

/***
 * Prüft die Gültigkeit eines Backups.
 */
public final class VerifyBackupTask extends BackupTask {
    private final BackupFile file;
    private final boolean checkContents;

    /**
     * Initialisiert den Task.
     *
     * @param activity übergeordnete Activity.
     * @param engine Backup-Engine.
     * @param file  das Backup.
     * @param checkContents falls <code>true</code>, wird <code>measureBackup</code> statt
     *                      <code>measureRestore</code> verwendet.
     */
    public VerifyBackupTask(Activity activity, BackupManager engine, BackupFile file,
                            boolean checkContents) {
        super(activity, engine, R.string.verify_backup_succeeded,
                R.string.verify_backup_cancelled,
                R.string.verify_backup_failed,
                true);
        this.file = file;
        this.checkContents = checkContents;
    }

    @Override
    protected final ProgressDialog createProgressDialog() {
        ProgressDialog result = new ProgressDialog(activity);
        String message = activity.getResources().getString(R.string.verify_backup_progress) + " \"" + file.getName() + "\"...";
        result.setMessage(message);
        return result;
    }

    @Override
    protected final void doWork() throws BackupException {
        // A BackupException leaves doWork and runWork stores it, so the base class shows the
        // verify_backup_failed title with the exception's message. For the NO_DATA, NOT_TERMINATED
        // and WRONG_VERSION codes, that message is already localized.
        if (checkContents) {
            measureBackup(file);
        } else {
            measureRestore(file);
        }
    }

    @Override
    protected final void prepare() {
    }

    @Override
    protected final void cleanup() {
    }
}
