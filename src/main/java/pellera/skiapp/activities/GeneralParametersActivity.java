/*
 * Edits six general values of the shared SpeedCurve configuration. onCreate fills one text field
 * per value, and onDestroy parses each field back into the model, so changes apply only when the
 * activity is destroyed. Any field that fails to parse keeps its current model value. The interval
 * field is shown in seconds while the model keeps milliseconds.
 */
package pellera.skiapp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import pellera.skiapp.SkiApplication;
import pellera.skiapp.lite.R;
import pellera.skiapp.motion.SpeedCurve;

/**
 * Adjust general model parameters like differentiation interval.
 */
public class GeneralParametersActivity extends Activity
{
	/**
	 * Returns the parsed text of the given view, or the fallback if the lookup, the text or the
	 * float parse throws anything.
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
		setContentView(R.layout.parameters_general);
		
		// The same SpeedCurve instance is read here and written in onDestroy, so other screens see
		// the edited values once this activity has been destroyed.
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		((TextView)findViewById(R.id.differentiation_interval)).setText(Float.toString(model.durationMillis / 1000.0f));
		((TextView)findViewById(R.id.integration_factor)).setText(Float.toString(model.minStep));
		((TextView)findViewById(R.id.max_points_limit)).setText(Float.toString(model.startSpeed));
		((TextView)findViewById(R.id.min_points_limit)).setText(Float.toString(model.initialSpeed));
		((TextView)findViewById(R.id.general_min_accuracy)).setText(Float.toString(model.maxDistance));
		((TextView)findViewById(R.id.general_max_accuracy_change_rate)).setText(Float.toString(model.heightOffset));
	}
	
	@Override
	protected void onDestroy()
	{
		SpeedCurve model = ((SkiApplication)getApplication()).getConfig();
		
		// Converts seconds back to milliseconds with a truncating cast: 1.5 stores 1500, but
		// 0.0015 becomes 1.5 and stores 1. An unparseable field passes durationMillis / 1000 as
		// fallback, which gives back the same milliseconds for whole values such as 1500.
		model.durationMillis = (long)(1000 * readFloatFromView(R.id.differentiation_interval, model.durationMillis / 1000.0f));
		model.minStep = readFloatFromView(R.id.integration_factor, model.minStep);
		model.startSpeed = readFloatFromView(R.id.max_points_limit, model.startSpeed);
		model.initialSpeed = readFloatFromView(R.id.min_points_limit, model.initialSpeed);
		model.maxDistance = readFloatFromView(R.id.general_min_accuracy, model.maxDistance);
		model.heightOffset = readFloatFromView(R.id.general_max_accuracy_change_rate, model.heightOffset);
		
		super.onDestroy();
	}
}
