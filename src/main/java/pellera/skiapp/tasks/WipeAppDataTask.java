/*
 * Clears the managed files in the app data directory through the engine's clearManagedFiles while
 * the storage is switched inactive, and cleanup reactivates it. The progress dialog cannot be
 * cancelled. On success the storage is restarted silently, and the outcome dialog is left to
 * WipeAppDataResultListener instead of the base success dialog.
 */
package pellera.skiapp.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.storage.ContentStorage;
import pellera.skiapp.lite.R;

import java.io.File;

/**
 * Setzt die App-Daten zurück.
 */
public final class WipeAppDataTask extends BackupTask {
    private ContentStorage storage;
    private File dataDir;

    /**
     * Initialisiert den Task.
     *
     * @param activity    übergeordnete Activity.
     * @param storage  Datenspeicher.
     * @param engine      Backup-Engine.
     * @param dataDir     App-Datenverzeichnis
     */
    public WipeAppDataTask(Activity activity,
                           ContentStorage storage,
                           BackupManager engine,
                           File dataDir) {
        super(activity, engine, R.string.wipe_app_data_succeeded, R.string.wipe_app_data_cancelled, R.string.wipe_app_data_failed, false);
        this.storage = storage;
        this.dataDir = dataDir;
    }

    @Override
    protected final ProgressDialog createProgressDialog() {
        ProgressDialog result = new ProgressDialog(activity);
        String message = activity.getResources().getString(R.string.wipe_app_data_progress);
        result.setMessage(message);
        return result;
    }

    @Override
    protected final void doWork() {
        // writeFile forwards to clearManagedFiles with this task as progress reporter.
        writeFile(dataDir);
    }

    @Override
    protected final void prepare() {
        // cleanup runs on both the finish and the cancel path, so the storage is reactivated even
        // after a failed wipe.
        storage.setActive(false);
    }

    @Override
    protected final void cleanup() {
        storage.setActive(true);
    }

    @Override
    protected final void complete() {
        WipeAppDataResultListener resultListener = new WipeAppDataResultListener(this);
        storage.startSilently(activity, resultListener, true);
    }
}
