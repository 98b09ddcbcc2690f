package pellera.skiapp.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import pellera.skiapp.backup.engine.BackupErrorCode;
import pellera.skiapp.backup.BackupException;
import pellera.skiapp.backup.BackupManager;
import pellera.skiapp.migrate.error.MigrationException;
import pellera.skiapp.callback.ProgressReporter;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.lite.R;

import java.io.File;
import java.io.IOException;

/**
 * Erweiterte Darstellung eines asynchronen Hintergrund-Tasks mit einem Fortschrittsdialog
 * und entsprechenden Rückmeldungen.
 */
public abstract class BackupTask extends AsyncTask<Void, Double, Void> implements ProgressReporter {
    /**
     * Used for building every dialog and looking up strings, so it must stay valid until the
     * result dialog is shown.
     */
    protected final Activity activity;
    private final BackupManager engine;
    private ProgressDialog progressDialog;
    private DialogInterface.OnClickListener okListener;
    private boolean showCancelButton;
    private int successTitle;
    private int cancelTitle;
    private int failTitle;
    /**
     * Set by the onCancelled callbacks and checked together with isCancelled() when choosing the
     * result dialog.
     */
    private boolean cancelled;
    /**
     * Keeps the first error only. It is written by runWork on the worker thread and read on the
     * main thread once the task ends.
     */
    private Exception error;
    /**
     * Guarded by this object's monitor: the worker thread writes these counters and getProgress
     * reads them.
     */
    private long bytesDone;
    private long totalBytes;

    /**
     * Initialisiert den Task.
     *
     * @param activity        die übergeordnete Activity.
     * @param engine          die Backup-Einheit
     * @param successTitle    Titel bei erfolgreichem Task.
     * @param cancelTitle     Titel bei nicht erfolgtem Task (abgebrochen).
     * @param failTitle       Titel bei Task-Fehler (fehlgeschlagen).
     * @param showCancelButton falls <code>true</code> kann der Task durch Nutzeraktion abgebrochen
     *                         werden.
     */
    protected BackupTask(Activity activity, BackupManager engine, int successTitle,
                         int cancelTitle, int failTitle, boolean showCancelButton) {
        super();
        this.activity = activity;
        this.engine = engine;
        this.successTitle = successTitle;
        this.cancelTitle = cancelTitle;
        this.failTitle = failTitle;
        this.showCancelButton = showCancelButton;
    }

    /**
     * Erzeugt den Fortschritts-Dialog, der den Nutzer beim Anstoßen des Task über den aktuellen
     * Fortschritt informiert.
     *
     * @return der Fortschritts-Dialog.
     */
    protected abstract ProgressDialog createProgressDialog();

    /**
     * Führt die eigentliche Arbeit im Hintergrund aus.
     *
     * @throws BackupException  bei Fehlern in der Backup-Engine.
     * @throws IOException    bei Ein-/Ausgabefehlern.
     * @throws MigrationException     bei Fehlern bei der Migration.
     */
    protected abstract void doWork() throws BackupException, MigrationException, IOException;

    /**
     * Führt Aktionen durch, die vor dem Start der Arbeit im Hauptthread ausgeführt werden.
     */
    protected abstract void prepare();

    /**
     * Führt Aktionen durch, die nach dem Ende der Arbeit im Hauptthread ausgeführt werden.
     */
    protected abstract void cleanup();

    /**
     * Führt Aktionen durch, die nach dem Ausführen der Hintergrund-Arbeit im Hauptthread
     * ausgeführt werden, sofern die Arbeit erfolgreich durchgeführt wurde.
     */
    protected void complete() {
        // Passing null adds no error, so the dialog follows the current state. A subclass that
        // overrides this must end in finishWithError, or no result dialog appears.
        finishWithError(null);
    }

    /**
     * Wrapper um <code>doWork</code>, damit keine Exceptions aus <code>doInBackground</code>
     * propagiert werden.
     */
    private Void runWork() {
        // Catches every Exception, including runtime ones, so doInBackground never throws. The
        // failure reaches the user through finishTask instead.
        try {
            doWork();
        } catch (Exception e) {
            this.error = e;
        }
        return null;
    }

    /**
     * Reicht das Backup an <code>BackupManager.backupEncrypted</code> weiter.
     *
     * @param backupFile das Backup.
     * @throws IOException bei Ein-/Ausgabefehlern.
     */
    final void writeData(BackupFile backupFile) throws IOException {
        engine.backupEncrypted(backupFile, this);
    }

    /**
     * Reicht das Backup und den Ordner an <code>BackupManager.restoreEncrypted</code> weiter.
     *
     * @param backupFile das Backup.
     * @param contents   der Ordner.
     * @throws IOException bei Ein-/Ausgabefehlern.
     */
    final void writeDataToFile(BackupFile backupFile, File contents) throws IOException {
        engine.restoreEncrypted(backupFile, contents, this);
    }

    /**
     * Reicht den Ordner an <code>BackupManager.clearManagedFiles</code> weiter.
     *
     * @param contents der Ordner, der bearbeitet werden soll.
     */
    final void writeFile(File contents) {
        engine.clearManagedFiles(contents, this);
    }

    /**
     * Reicht das Backup an <code>BackupManager.backup</code> weiter.
     *
     * @param backupFile das Backup.
     * @throws IOException bei Ein-/Ausgabefehlern.
     */
    final void readData(BackupFile backupFile) throws IOException {
        engine.backup(backupFile, this);
    }

    /**
     * Reicht das Backup und den Ordner an <code>BackupManager.restore</code> weiter.
     *
     * @param backupFile das Backup.
     * @param contents   der Ordner.
     * @throws IOException bei Ein-/Ausgabefehlern.
     */
    final void readDataFromFile(BackupFile backupFile, File contents) throws IOException {
        engine.restore(backupFile, contents, this);
    }

    /**
     * Reicht den Ordner an <code>BackupManager.clearDirectory</code> weiter.
     *
     * @param contents der Ordner, der bearbeitet werden soll.
     */
    final void readFile(File contents) {
        engine.clearDirectory(contents, this);
    }

    /**
     * Verifiziert das Backup über <code>BackupManager.verifyEncrypted</code> und gibt dessen
     * Ergebnis zurück.
     *
     * @param backupFile  das zu prüfende Backup.
     * @throws BackupException falls das Backup ungültig ist.
     */
    final long measureBackup(BackupFile backupFile) throws BackupException {
        // Known verification error codes are swapped for localized messages before they reach the
        // error dialog.
        try {
            return engine.verifyEncrypted(backupFile, this);
        } catch (BackupException e) {
            throw mapError(e);
        }
    }

    /**
     * Verifiziert das Backup über <code>BackupManager.verifyBackup</code> und gibt dessen
     * Ergebnis zurück.
     *
     * @param backupFile  das zu prüfende Backup.
     * @throws BackupException falls das Backup ungültig ist.
     */
    final long measureRestore(BackupFile backupFile) throws BackupException {
        try {
            return engine.verifyBackup(backupFile, this);
        } catch (BackupException e) {
            throw mapError(e);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return runWork();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the main thread before doWork. The result must not be null, because it is used
        // right away.
        progressDialog = createProgressDialog();
        // Horizontal style shows the percentage that onProgressUpdate sets against the default
        // maximum of 100.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // When cancelling is allowed, dismissing the dialog cancels the task, which then ends
        // through onCancelled instead of onPostExecute.
        if (showCancelButton) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new CancelListener(this));
        } else {
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
        // Runs after the dialog is visible and before the worker thread starts.
        prepare();
    }

    @Override
    protected void onPostExecute(Void result) {
        finishTask();
    }

    @Override
    protected void onCancelled(Void result) {
        // Neither override calls super, so finishTask runs once: the default onCancelled(Result)
        // would chain to onCancelled().
        this.cancelled = true;
        finishTask();
    }

    @Override
    protected void onCancelled() {
        this.cancelled = true;
        finishTask();
    }

    @Override
    protected void onProgressUpdate(Double... values) {
        // values[0] is a fraction from 0 to 1, and the cast truncates it. For example, 0.375 shows
        // as 37.
        progressDialog.setProgress((int) (values[0] * 100));
    }

    /**
     * Schließt den Task ab.
     */
    private void finishTask() {
        // The progress dialog is dismissed before cleanup and before any result dialog opens.
        progressDialog.dismiss();
        cleanup();
        // complete() runs only after a clean finish. Cancellation and errors always go straight to
        // the result dialog.
        if (isCancelled() || cancelled || error != null)
            finishWithError(null);
        else
            complete();
    }

    /**
     * Schließt den Task ab, wobei ein Dialog je nach Ergebnis einen Hinweis auf den Ausgang des
     * Tasks einblendet.
     *
     * @param eventualError ein zusätzliches Fehlerobjekt.
     */
    protected final void finishWithError(Exception eventualError) {
        // A later error never replaces one already recorded by runWork.
        if (eventualError != null && error == null)
            this.error = eventualError;
        // Cancellation wins over an error, so a cancelled task never shows the failure dialog.
        if (isCancelled() || cancelled)
            showCancelDialog();
        else if (error != null)
            showErrorDialog();
        else
            showSuccessDialog();
    }

    private void showCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(cancelTitle));
        builder.setCancelable(false);
        // okListener may be null; the OK button then only closes the dialog.
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), okListener);
        builder.show();
    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(successTitle));
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), okListener);
        builder.show();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getResources().getString(failTitle));
        builder.setMessage(error.getMessage());
        builder.setCancelable(false);
        builder.setPositiveButton(activity.getResources().getString(R.string.ok), okListener);
        builder.show();
    }

    /**
     * Startet den Task aus dem UI-Thread.
     */
    public final void start() {
        // Must be called on the UI thread and only once per instance, because AsyncTask rejects a
        // second execute.
        execute(new Void[1]);
    }

    /**
     * Example: 300 of 1200 bytes gives 0.25. Reaching or passing the total gives 1.0, and a total
     * of 0 or less gives 0.0.
     */
    public synchronized double getProgress() {
        if (totalBytes > 0) {
            return totalBytes > bytesDone ? (bytesDone / (double) totalBytes) : 1.0;
        } else {
            return 0.0;
        }
    }

    @Override
    public final synchronized void setTotal(long total) {
        this.totalBytes = total;
    }

    @Override
    public final void advance() {
        // Publishes the current fraction, and onProgressUpdate applies it on the main thread.
        publishProgress(getProgress());
    }

    @Override
    public final synchronized void setProgress(int progress) {
        // Adds a delta rather than setting an absolute value. The int steps add up in a long.
        this.bytesDone += progress;
    }

    @Override
    public final synchronized void reset() {
        // Clears both counters so the next phase starts again at 0.
        this.bytesDone = 0;
        this.totalBytes = 0;
    }

    /**
     * Stellt den OK-Listener bereit, der auf das Ausführungsergebnis reagiert. Falls kein
     * Listener eingestellt wurde, wird nur der Dialog geschlossen.
     *
     * @param okListener der Listener.
     */
    public final void setOkListener(DialogInterface.OnClickListener okListener) {
        this.okListener = okListener;
    }

    /**
     * Übersetzt Fehlercodes aus dem Backup zur Anzeige im UI.
     *
     * @param be der ursprüngliche Fehler.
     * @return der angepasste Fehler.
     */
    private BackupException mapError(BackupException be) {
        // Only these three codes get a localized message, with the original kept as the cause.
        // Every other error is returned unchanged.
        switch (be.errorCode) {
            case BackupErrorCode.NO_DATA:
                return new BackupException(be.errorCode, activity.getResources().getString(R.string.verify_backup_error_corrupted), be);
            case BackupErrorCode.NOT_TERMINATED:
                return new BackupException(be.errorCode, activity.getResources().getString(R.string.verify_backup_error_incomplete), be);
            case BackupErrorCode.WRONG_VERSION:
                return new BackupException(be.errorCode, activity.getResources().getString(R.string.verify_backup_error_invalid_version), be);
            default:
                return be;
        }
    }
}
