package pellera.skiapp.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * CheckBoxPreference allowing for settting of intial values and providing
 * callback on key value changes
 *
 */
public class MyCheckBoxPreference extends CheckBoxPreference {

	private OnBooleanChangeListener listener;

	/**
	 * Constructor
	 * @param context
	 */
	public MyCheckBoxPreference(Context context) {
		super(context, null);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public MyCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public MyCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set on change listener
	 *
	 * @param listener
	 */
	public final void setListener(OnBooleanChangeListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Stored and default values are ignored, so the box always starts unchecked. Any other
		// state must be set afterwards.
		this.setChecked(false);
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#persistBoolean(boolean)
	 */
	@Override
	protected boolean persistBoolean(boolean value) {
		// Nothing is written to shared preferences; the change is only forwarded. The return value
		// reports persistence only when a listener exists.
		if (this.listener != null) {
			this.listener.onValueChanged(value);
			return(true);
		}
		return(false);
	}
}
