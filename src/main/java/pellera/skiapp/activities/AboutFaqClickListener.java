package pellera.skiapp.activities;

import android.view.View;

import pellera.skiapp.lite.R;

final class AboutFaqClickListener implements View.OnClickListener
{
	private AboutActivity activity;

	/**
	 * Handle FAQ button clicks.
	 *
	 * @param activity The parent about activity to query on FAQ button clicks.
	 */
	AboutFaqClickListener(AboutActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(View view)
	{
		// Opens the FAQ by handing its string resource id to the about activity.
		AboutActivity.openUrl(activity, R.string.skiapp_faq_url);
	}
}
