/*
 * Click listener that opens the URL held in the skiapp_announcements_url string resource through
 * AboutActivity.openUrl. It passes along the activity it was built with.
 */
package pellera.skiapp.activities;

import android.view.View;
import android.view.View.OnClickListener;

import pellera.skiapp.lite.R;

final class AboutClickListener implements OnClickListener {
    
    private AboutActivity activity;
    
    AboutClickListener(final AboutActivity theActivity) {
        this.activity = theActivity;
    }
    
    @Override
    public final void onClick(final View view) {
        AboutActivity.openUrl(activity, R.string.skiapp_announcements_url);
    }
}
