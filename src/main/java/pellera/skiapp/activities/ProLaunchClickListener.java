/*
 * Dialog button listener that finishes the TitleActivity, then launches the app whose package name
 * is stored in the package_pro resource, using the package manager's launch intent.
 */
package pellera.skiapp.activities;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;

import pellera.skiapp.lite.R;

final class ProLaunchClickListener implements OnClickListener {
    
    private TitleActivity activity;
    
    ProLaunchClickListener(final TitleActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.finish();
        final PackageManager packManager = activity.getPackageManager();
        // getLaunchIntentForPackage returns null when that package is not installed or has no
        // launcher entry. In that case nothing starts, and the activity has already been finished.
        final Intent intent = packManager.getLaunchIntentForPackage(
            activity.getString(R.string.package_pro));
        if (intent != null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            activity.startActivity(intent);
        }
    }
}
