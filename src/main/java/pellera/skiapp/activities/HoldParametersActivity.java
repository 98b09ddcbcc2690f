/*
 * Edits the single HOLD value carveRate in the shared SpeedCurve. The field shows it times 3.6
 * when created and is divided by 3.6 and written back in onDestroy.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;

/**
 * Adjusts HOLD motion mode parameters.
 */
public class HoldParametersActivity extends Activity
{
	/**
	 * Yields the float in the given text view, or the fallback when parsing fails for any reason.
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
		setContentView(R.layout.parameters_hold);
		
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		((TextView)findViewById(R.id.hold_max_forward_speed)).setText(Float.toString(model.carveRate * 3.6f));
	}
	
	@Override
	protected void onDestroy()
	{
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		// Fallback is in display units, so invalid text leaves carveRate as it was: 3.0 shows as
		// 10.8 and 10.8 / 3.6 restores 3.0.
		model.carveRate = readFloatFromView(R.id.hold_max_forward_speed, model.carveRate * 3.6f) / 3.6f;
		
		super.onDestroy();
	}
}
