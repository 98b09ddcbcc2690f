/*
 * Edits the single WALKING value turnRate in the shared SpeedCurve. onCreate shows it times 3.6,
 * and onDestroy parses the field, divides by 3.6 and stores it, so the edit applies only when the
 * activity is destroyed.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;

/**
 * Adjust WALKING motion mode parameters.
 */
public class WalkParametersActivity extends Activity
{
	/**
	 * Returns the float typed in the given view, or the fallback when anything in the lookup or
	 * parse throws.
	 */
	private float readFloatFromView(int id, float fallback)
	{
		try {
			fallback = Float.parseFloat(((TextView)findViewById(id)).getText().toString());
		} catch (Throwable t) {}
		
		return fallback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parameters_walk);
		
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		((TextView)findViewById(R.id.walk_min_forward_speed)).setText(Float.toString(model.turnRate * 3.6f));
	}
	
	@Override
	protected void onDestroy()
	{
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		// An unparseable field passes the displayed value as fallback, so turnRate stays
		// unchanged: 1.5 shows as 5.4 and 5.4 / 3.6 restores 1.5.
		model.turnRate = readFloatFromView(R.id.walk_min_forward_speed, model.turnRate * 3.6f) / 3.6f;
		
		super.onDestroy();
	}
}
