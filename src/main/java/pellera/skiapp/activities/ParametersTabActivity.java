/*
 * Builds a five-tab screen in which each tab hosts one parameter editing activity started through
 * an Intent. The tabs are General, Lift, Downhill, Walk and Hold, in that order. Each hosted
 * activity reads the shared configuration when created and writes its fields back when destroyed.
 */
package pellera.skiapp.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import pellera.skiapp.lite.R;

/**
 * A tabs activity to display and edit all motion model parameters.
 */
public class ParametersTabActivity extends TabActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parameters);
		TabHost tabHost = getTabHost();
		TabHost.TabSpec intent;
		
		// Each tab has a string tag, an empty label with only an icon, and an Intent naming the
		// child activity that supplies its content.
		intent = tabHost.newTabSpec("General");
		intent.setIndicator("", getResources().getDrawable(R.drawable.unknown));
		intent.setContent(new Intent(this, GeneralParametersActivity.class));
		// Tabs appear in the order they are added, and the first one added, General, is the tab
		// shown initially.
		tabHost.addTab(intent);

		intent = tabHost.newTabSpec("Lift");
		intent.setIndicator("", getResources().getDrawable(R.drawable.lift_2));
		intent.setContent(new Intent(this, LiftParametersActivity.class));
		tabHost.addTab(intent);

		intent = tabHost.newTabSpec("Downhill");
		intent.setIndicator("", getResources().getDrawable(R.drawable.downhill));
		intent.setContent(new Intent(this, DownhillParametersActivity.class));
		tabHost.addTab(intent);

		intent = tabHost.newTabSpec("Walk");
		intent.setIndicator("", getResources().getDrawable(R.drawable.walk));
		intent.setContent(new Intent(this, WalkParametersActivity.class));
		tabHost.addTab(intent);

		intent = tabHost.newTabSpec("Hold");
		intent.setIndicator("", getResources().getDrawable(R.drawable.hold));
		intent.setContent(new Intent(this, HoldParametersActivity.class));
		tabHost.addTab(intent);
	}
}
