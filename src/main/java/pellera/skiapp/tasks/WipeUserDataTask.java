/*
 * Empties the given directory in the background through readFile, which forwards to the engine's
 * clearDirectory with this task as progress reporter. Unlike WipeAppDataTask it does not touch any
 * storage state, so prepare and cleanup are empty, and the user may cancel through the dialog. The
 * progress message shows the directory path.
 */
package pellera.skiapp.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.lite.R;

import java.io.File;

/**
 * Leert das angegebene Datenverzeichnis.
 */
public final class WipeUserDataTask extends BackupTask {
    private File dataDir;

    /**
     * Initialisiert den Task.
     *
     * @param activity übergeordnete Activity.
     * @param engine Backup-Engine.
     * @param dataDir das zu leerende Verzeichnis.
     */
    public WipeUserDataTask(Activity activity, BackupManager engine, File dataDir) {
        super(activity, engine, R.string.wipe_user_data_succeeded,
                R.string.wipe_user_data_cancelled,
                R.string.wipe_user_data_failed,
                true);
        this.dataDir = dataDir;
    }

    @Override
    protected final ProgressDialog createProgressDialog() {
        ProgressDialog result = new ProgressDialog(activity);
        String message = activity.getResources().getString(R.string.wipe_user_data_progress) + " \"" + dataDir + "\"...";
        result.setMessage(message);
        return result;
    }

    @Override
    protected final void doWork() {
        readFile(dataDir);
    }

    @Override
    protected final void prepare() {
    }

    @Override
    protected final void cleanup() {
    }
}
