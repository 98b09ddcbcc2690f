/*
 * Edits three downhill values of the shared SpeedCurve configuration held by the application.
 * onCreate copies them into text fields, and onDestroy parses the fields and writes them back, so
 * edits reach the model only when the activity is destroyed. The forward-speed field shows the
 * stored value times 3.6 (metres per second to kilometres per hour) and is divided by 3.6 when
 * saved.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;

/**
 * Adjust downhill motion mode parameters.
 */
public class DownhillParametersActivity extends Activity
{
	/**
	 * Parses the text of the view with the given id as a float. Any failure, such as empty or
	 * non-numeric text, returns the fallback unchanged.
	 */
	private float readFloatFromView(int id, float fallback)
	{
		try {
			fallback = Float.parseFloat(((TextView)findViewById(id)).getText().toString());
		} catch (Throwable t) {}
		
		return fallback;
	}

	@Override
	protected void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setContentView(R.layout.parameters_downhill);
		
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		((TextView)findViewById(R.id.downhill_min_forward_speed)).setText(
			Float.toString(model.pivotFloor * 3.6f));
		((TextView)findViewById(R.id.downhill_max_pitch)).setText(
			Float.toString(model.sinSmallNegative));
		((TextView)findViewById(R.id.lift_degeneration)).setText(
			Float.toString(model.liftPenalty));
	}
	
	@Override
	protected void onDestroy()
	{
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		// The fallback is passed in display units, so a bad entry keeps the old value: pivotFloor
		// 2.0 shows as 7.2, and 7.2 / 3.6 stores 2.0 again, up to float rounding.
		model.pivotFloor = readFloatFromView(R.id.downhill_min_forward_speed, model.pivotFloor * 3.6f) / 3.6f;
		model.sinSmallNegative = readFloatFromView(R.id.downhill_max_pitch, model.sinSmallNegative);
		model.liftPenalty = readFloatFromView(R.id.lift_degeneration, model.liftPenalty);
		
		super.onDestroy();
	}
}
