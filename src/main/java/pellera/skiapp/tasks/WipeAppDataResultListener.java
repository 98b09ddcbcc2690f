/*
 * Forwards the storage restart result to WipeAppDataTask.finishWithError; a null error there gives
 * the success dialog unless an earlier error is stored.
 */
package pellera.skiapp.tasks;

import pellera.skiapp.ErrorListener;

/**
 * Behandelt das Ergebnis des Datenlöschvorgangs.
 */
final class WipeAppDataResultListener implements ErrorListener {
    private WipeAppDataTask owner;

    WipeAppDataResultListener(WipeAppDataTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onError(Exception error) {
        this.owner.finishWithError(error);
    }
}
