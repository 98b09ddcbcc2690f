/*
 * Edits five LIFT values of the shared SpeedCurve. onCreate shows them in text fields, and
 * onDestroy parses them back into the model. Only the two speed fields are scaled by 3.6 for
 * display and divided by 3.6 on save. The three remaining values are shown and stored as they are.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;

/**
 * Adjust LIFT motion mode parameters.
 */
public class LiftParametersActivity extends Activity
{
	/**
	 * Returns the float typed in the given view; any exception during lookup or parsing returns
	 * the fallback instead.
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
		setContentView(R.layout.parameters_lift);
		
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		((TextView)findViewById(R.id.lift_max_forward_speed)).setText(Float.toString(model.topCarveSpeed * 3.6f));
		((TextView)findViewById(R.id.lift_min_forward_speed)).setText(Float.toString(model.minEdgeSpeed * 3.6f));
		((TextView)findViewById(R.id.lift_max_lateral_accel)).setText(Float.toString(model.slideRate));
		((TextView)findViewById(R.id.lift_max_forward_accel)).setText(Float.toString(model.edgeDamping));
		((TextView)findViewById(R.id.lift_min_vertical_speed)).setText(Float.toString(model.accelerationLimit));
	}
	
	@Override
	protected void onDestroy()
	{
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		// Each speed field is converted back from display units. A parse failure passes the
		// current value times 3.6, so after the division the field keeps its old value.
		model.topCarveSpeed = readFloatFromView(R.id.lift_max_forward_speed, model.topCarveSpeed * 3.6f) / 3.6f;
		model.minEdgeSpeed = readFloatFromView(R.id.lift_min_forward_speed, model.minEdgeSpeed * 3.6f) / 3.6f;
		// These three values carry no unit conversion, so their fallback is the raw model value.
		model.slideRate = readFloatFromView(R.id.lift_max_lateral_accel, model.slideRate);
		model.edgeDamping = readFloatFromView(R.id.lift_max_forward_accel, model.edgeDamping);
		model.accelerationLimit = readFloatFromView(R.id.lift_min_vertical_speed, model.accelerationLimit);
		
		super.onDestroy();
	}
}
