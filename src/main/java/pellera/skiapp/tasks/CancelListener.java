/*
 * Cancels the task with cancel(true) when the cancelable progress dialog is dismissed; BackupTask
 * attaches it only if showCancelButton is set.
 */
package pellera.skiapp.tasks;

import android.content.DialogInterface;

/**
 * Bricht den Task ab.
 */
final class CancelListener implements DialogInterface.OnCancelListener {
    private BackupTask task;

    CancelListener(BackupTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        task.cancel(true);
    }
}
