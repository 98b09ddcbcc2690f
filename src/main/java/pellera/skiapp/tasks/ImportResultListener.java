package pellera.skiapp.tasks;

import pellera.skiapp.ErrorListener;

/**
 * Reicht das Ergebnis des Datenimports an den Task weiter.
 */
final class ImportResultListener implements ErrorListener {
    private ImportBackupTask owner;

    ImportResultListener(ImportBackupTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onError(Exception error) {
        // A null error still leads to the success dialog, unless the task was cancelled or already
        // failed.
        this.owner.finishWithError(error);
    }
}
