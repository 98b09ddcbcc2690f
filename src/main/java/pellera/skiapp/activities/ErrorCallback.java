/*
 * Error listener that forwards each reported exception to TitleActivity.onLicenceCheckResult,
 * together with the activity it was created for.
 */
package pellera.skiapp.activities;

import pellera.skiapp.ErrorListener;

final class ErrorCallback implements ErrorListener {
    
    private TitleActivity activity;
    
    ErrorCallback(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onError(final Exception exception) {
        TitleActivity.onLicenceCheckResult(activity, exception);
    }
}
