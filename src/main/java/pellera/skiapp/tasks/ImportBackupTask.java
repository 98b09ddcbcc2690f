/*
 * Imports a backup into the output directory in five stages: verify the backup and get its size,
 * unpack it into a "recover" directory, migrate those files if needed, merge them into a "merged"
 * directory, and finally clear the output directory and move the merged files into it. Between the
 * first two stages a free-space check can abort with an IOException. Each stage runs only if the
 * task is not cancelled, and each scratch directory is deleted after its stages have run or been
 * skipped. On success the storage is restarted silently and the outcome dialog is left to
 * ImportResultListener.
 */
package pellera.skiapp.tasks;

import android.app.Activity;
import android.app.ProgressDialog;

import pellera.skiapp.DataMigrator;
import pellera.skiapp.StageMerger;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.backup.BackupException;
import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.migrate.error.MigrationException;
import pellera.skiapp.storage.ContentStorage;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;

import java.io.File;
import java.io.IOException;

/**
 * Importiert Backup-Daten.
 */
public final class ImportBackupTask extends BackupTask {
    private final int userId;
    private final BackupFile sourceFile;
    private final File outputFile;
    private final ContentStorage settings;
    private final UnitFormatter merger;
    private final boolean fromStream;
    /**
     * Index 0 to 4 of the running stage; getProgress adds it to the per-stage fraction.
     */
    private int stage;

    /**
     * Initialisiert den Task.
     *
     * @param activity    übergeordnete Activity.
     * @param settings    Datenspeicher.
     * @param merger      Formatierer für die Größenangabe in Fehlermeldungen.
     * @param engine      Backup-Engine
     * @param sourceFile  das Backup.
     * @param outputFile  Verzeichnis, in das das Backup importiert werden soll.
     * @param fromStream  falls <code>true</code>, werden <code>measureBackup</code> und
     *                    <code>writeDataToFile</code> verwendet, ansonsten
     *                    <code>measureRestore</code> und <code>readDataFromFile</code>.
     * @param userId      ID des Benutzers
     */
    public ImportBackupTask(Activity activity,
                            ContentStorage settings,
                            UnitFormatter merger,
                            BackupManager engine,
                            BackupFile sourceFile,
                            File outputFile,
                            boolean fromStream, int userId) {
        // false makes the progress dialog non-cancelable, so the user cannot stop the import
        // halfway through.
        super(activity, engine, R.string.import_backup_succeeded,
                R.string.import_backup_cancelled,
                R.string.import_backup_failed,
                false);
        this.settings = settings;
        this.merger = merger;
        this.sourceFile = sourceFile;
        this.outputFile = outputFile;
        this.fromStream = fromStream;
        this.userId = userId;
    }

    /**
     * Gesamtfortschritt über fünf gleich gewichtete Stufen.
     */
    @Override
    public final double getProgress() {
        synchronized (this) {
            return 0.2 * (super.getProgress() + stage);
        }
    }

    @Override
    protected final ProgressDialog createProgressDialog() {
        ProgressDialog result = new ProgressDialog(activity);
        String message = activity.getResources().getString(R.string.import_backup_progress) + " \"" + sourceFile.getName() + "\"...";
        result.setMessage(message);
        return result;
    }

    @Override
    protected final void doWork() throws BackupException, MigrationException, IOException {
        long size = 0;
        if (!isCancelled()) {
            stage = 0;
            // reset clears the shared byte counters so this stage's fraction starts from zero; the
            // same pattern repeats before every stage.
            reset();
            if (fromStream) {
                // Both measure calls return the backup size and rethrow known engine error codes
                // with localized messages.
                size = measureBackup(sourceFile);
            } else {
                size = measureRestore(sourceFile);
            }
        }
        if (!isCancelled()) {
            // Twice the backup size, plus the current versions size, plus a tenth of the backup
            // size, minus free space; e.g. size 100 MB, versions 50 MB, free 300 MB gives 200 + 50
            // + 10 - 300 = -40 MB, so the import goes on.
            long required = size * 2 + settings.getVersionsSize() + size / 10 - settings.getVersionsFreeSpace();
            if (required > 0) {
                StringBuffer message = new StringBuffer();
                message.append(activity.getResources().getString(R.string.import_backup_error_insufficient_space_message1));
                message.append(' ');
                merger.appendBytes(message, required);
                message.append(' ');
                message.append(activity.getResources().getString(R.string.import_backup_error_insufficient_space_message2));
                message.append(" \"").append(sourceFile.getName()).append("\"");
                message.append(activity.getResources().getString(R.string.import_backup_error_insufficient_space_message3));
                // runWork catches this exception, and the failure dialog shows its message with
                // the missing byte count.
                throw new IOException(message.toString());
            }
        }
        File recoverDir = new File(settings.backupDir(), "recover");
        if (!isCancelled()) {
            TrackBuffer.ensureDirectory(recoverDir);
            // Emptying the directory keeps files from an earlier import out of this one.
            TrackBuffer.clearDirectory(recoverDir);
            stage = 1;
            reset();
            if (fromStream) {
                writeDataToFile(sourceFile, recoverDir);
            } else {
                readDataFromFile(sourceFile, recoverDir);
            }
        }
        if (!isCancelled()) {
            stage = 2;
            reset();
            DataMigrator migrator = new DataMigrator(settings, recoverDir, userId);
            // Migration runs only when the unpacked data needs it; otherwise stage 2 just advances
            // the bar.
            if (migrator.needsMigration()) {
                migrator.migrate(this);
            }
        }
        File mergeDir = new File(settings.backupDir(), "merged");
        if (!isCancelled()) {
            TrackBuffer.ensureDirectory(mergeDir);
            TrackBuffer.clearDirectory(mergeDir);
            stage = 3;
            reset();
            StageMerger stageMerger = new StageMerger(settings, userId, mergeDir, outputFile, recoverDir);
            stageMerger.merge(this);
        }
        // This check sits outside the cancellation checks, so a cancelled import also removes the
        // unpacked files.
        if (recoverDir.exists()) {
            TrackBuffer.deleteRecursive(recoverDir);
        }
        if (!isCancelled()) {
            stage = 4;
            reset();
            // writeFile calls the engine's clearManagedFiles on the output directory before the
            // merged files are moved into it.
            writeFile(outputFile);
            TrackBuffer.moveAllFiles(mergeDir, outputFile);
        }
        if (mergeDir.exists()) {
            TrackBuffer.deleteRecursive(mergeDir);
        }
    }

    @Override
    protected final void prepare() {
        // prepare resets the stage on the main thread so the first progress update starts at zero.
        stage = 0;
    }

    @Override
    protected final void cleanup() {
    }

    @Override
    protected final void complete() {
        // This replaces the base success dialog; ImportResultListener.onError hands the result to
        // finishWithError, which picks the cancel, failure or success dialog.
        ImportResultListener resultListener = new ImportResultListener(this);
        settings.startSilently(activity, resultListener, true);
    }
}
