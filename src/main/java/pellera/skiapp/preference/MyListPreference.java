package pellera.skiapp.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * MyListPreference class.  Invokes listener when on a single item
 * selection
 *
 */
@SuppressWarnings("all")
public class MyListPreference extends ListPreference {

	private OnIndexChangeListener listener;

	/**
	 * Constructor
	 *
	 * @param context
	 */
	public MyListPreference(Context context) {
		super(context);
	}

    /**
     * Constructor
     *
     * @param context
     * @param attrs
     */
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Registers an OnIndexChangeListener for the preference
	 * 
	 * @param listener Listener to register
	 */
	public final void setListener(OnIndexChangeListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see android.preference.Preference#onSetInitialValue(boolean, java.lang.Object)
	 */
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Stored and default values are ignored, so the first entry is always selected initially.
		this.setValueIndex(0);
	}

	/**
	 * @see android.preference.Preference#persistString(java.lang.String)
	 */
	@Override
	protected boolean persistString(String value) {
		if (this.listener != null) {
			// The value is not persisted. An unknown value yields -1, which is passed to the
			// listener unchanged.
			int index = findIndexOfValue(value);
			this.listener.onIndexChanged(index);
			return(true);
		}
		return(false);
	}
}
