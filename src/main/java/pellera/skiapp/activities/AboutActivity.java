/*
 * Shows an About screen whose app name and logo are chosen by the integer resource version_type,
 * then fills in the version text and wires three buttons to click listeners. Each listener is
 * built with this activity. openUrl resolves a string resource to a URL and starts a VIEW intent
 * for it.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import pellera.skiapp.lite.R;

/**
 * The About activity shows basic program information and several buttons.
 */
public class AboutActivity extends Activity {

	/** Opens the URL stored in the given string resource. */
	static void openUrl(AboutActivity activity, int resId) {
		// The resource must hold a URL; if no installed app handles the VIEW intent, startActivity
		// throws ActivityNotFoundException.
		String url = activity.getString(resId);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(url));
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		// Defaults for a version_type outside 0 to 2; a value of 5, for example, keeps app_name
		// with the lite logo.
		int resId = R.string.app_name;
		int logoId = R.drawable.big_logo_lite;
		int versionType = getResources().getInteger(R.integer.version_type);
		switch (versionType) {
		case 0:
			resId = R.string.app_name_free;
			logoId = R.drawable.big_logo_lite;
			break;
		case 1:
			resId = R.string.app_name_pro;
			logoId = R.drawable.big_logo_pro;
			break;
		case 2:
			resId = R.string.app_name_dev;
			logoId = R.drawable.big_logo_dev;
			break;
		}
		
		// findViewById returns null when the layout lacks an id, so these views are optional.
		TextView txtApp = (TextView)findViewById(R.id.appNameText);
		if(txtApp != null)
			txtApp.setText(getString(resId));
		
		ImageView logoView = (ImageView)findViewById(R.id.logoView);
		if(logoView != null)
			logoView.setImageResource(logoId);

		// On NameNotFoundException, the version view keeps the text from the layout.
		try {
			TextView txtVersion = (TextView)findViewById(R.id.versionText);
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			if(txtVersion != null)
				txtVersion.setText(getString(R.string.version) + " " + appVersion);
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		Button webButton = (Button)findViewById(R.id.visitWebsiteButton);
		webButton.setOnClickListener(new OpenMainUrlListener(this));
		
		Button faqButton = (Button)findViewById(R.id.visitFaqButton);
		faqButton.setOnClickListener(new AboutFaqClickListener(this));

		Button announcementButton = (Button)findViewById(R.id.visitAnnouncementsButton);
		announcementButton.setOnClickListener(new AboutClickListener(this));
	}
}
