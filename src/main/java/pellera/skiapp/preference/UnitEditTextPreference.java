package pellera.skiapp.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import pellera.skiapp.lite.R;

/**
 * Class which overrides Preference to capture UI control state and to add unit 
 * label.  Behaves like an EditTextPreference.
 * 
 */
public class UnitEditTextPreference extends DialogPreference {

	private   String         value      = "";
	private   String         titleLabel = "";
	String                   dialogTitle;
	EditText                 editText;
	private   TextView       label;
	Context                  context;
	EditTextValidator        validator;
	boolean                  valueAccepted = false;

	/**
	 * @param context
	 * @param attrs
	 */
	public UnitEditTextPreference(Context context, AttributeSet attrs) {
		// Uses the platform edit-text preference style by default.
		this(context, attrs, android.R.attr.editTextPreferenceStyle);
	}

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public UnitEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setDialogLayoutResource(R.layout.unit_edit_text_dialog);
		this.context = context;
		// One EditText is reused across every opening of the dialog. It takes the same attributes
		// and the id android.R.id.edit.
		this.editText = new EditText(context, attrs);
		this.editText.setId(android.R.id.edit);
		this.editText.setEnabled(true);
		// attrs must not be null here; the raw android:dialogTitle attribute is read.
		String title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogTitle");		
		// a title given as "@<id>" is resolved as a string resource
		if ((title != null) && (title.startsWith("@"))) {
			// Only a numeric resource id after "@" parses. Any other text throws
			// NumberFormatException.
			String s = title.substring(1);
			title = this.context.getString(Integer.parseInt(s));
		}
		this.dialogTitle = title;
	}

	/**
	 * Returns the current value
	 * @return Value of dialog
	 */
	public final String getValue() {
		return(this.value);
	}

	/**
	 * Sets the validator for the instance
	 * @param validator
	 */
	public final void setValidator(EditTextValidator validator) {
		this.validator = validator;		
	}

	/**
	 * Sets the current value and the label shown next to the edit field
	 * @param value
	 * @param label
	 */
	public final void setValueWithLabel(String value, String label) {
		// A colon is appended, so "Speed" is shown as "Speed:".
		this.titleLabel = label + ':';
		this.value      = value;		
	}

	/* (non-Javadoc)
	 * @see android.preference.DialogPreference#onBindDialogView(android.view.View)
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		if (this.validator != null) {
			// The validator runs before the label and text are set, so any setValueWithLabel call
			// it makes is what gets shown.
			this.validator.onBindDialog(this);
		}
		this.label.setText(this.titleLabel);
		this.editText.setText(this.value);
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		// The label is only found here. onBindDialogView depends on this having run first.
		this.label = (TextView)view.findViewById(R.id.unit_edit_text_dialog_label);
		// A view can have only one parent, so the reused EditText is detached from the previous
		// dialog before being added again.
		ViewParent oldParent = this.editText.getParent();
		if (oldParent != view) {
			if (oldParent != null) {
				((ViewGroup)oldParent).removeView(this.editText);
			}
			LinearLayout llayout = (LinearLayout)view.findViewById(R.id.unit_edit_text_dialog_layout);			
			llayout.addView(this.editText, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Dismissing from the custom OK listener reports a non-positive result, so valueAccepted
		// carries acceptance. Without a validator the value is never updated.
		if ((positiveResult || this.valueAccepted) && (this.validator != null)) {
			this.value = this.editText.getText().toString();
			this.validator.onDialogConfirmed(this);
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		Dialog        dialog = this.getDialog();
		// Reset on every showing so an earlier acceptance does not carry over.
		this.valueAccepted = false;
		if (dialog instanceof AlertDialog) {
			AlertDialog   aDialog  = (AlertDialog)dialog;
			Button        posBtn   = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			if (posBtn != null) {
				// Buttons exist only after the dialog is shown. Replacing the OK listener lets
				// invalid input keep the dialog open.
				posBtn.setOnClickListener(new DialogOkClickListener(this, dialog));
			}
		}
	}
}
