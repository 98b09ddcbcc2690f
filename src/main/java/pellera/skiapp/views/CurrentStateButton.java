/*
 * A plain Button subclass that only passes its context and layout attributes to Button.
 */
package pellera.skiapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CurrentStateButton extends Button {
	public CurrentStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
