/*
 * A Button whose text starts as placeholder segment details built from its label fields.
 */
package pellera.skiapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SegmentDetailsStateButton extends Button {
	private String trackLabel = "Track:";
	private String ofLabel = "of";
	private String timeLabel = "Time:";
	private String ofSuffixLabel = "of";
	private String heightLabel = "Height:";

	public SegmentDetailsStateButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Gives three lines: "#1: segment name", then "Time: 0; Track: 0.0", then "0.0; Height:
		// 0.0".
		setText(new StringBuffer().append('#').append(1).append(": ").append("segment name").append("\n").append(timeLabel).append(' ').append(0L).append("; ").append(trackLabel).append(' ').append(0.0f).append("\n").append(0.0f).append("; ").append(heightLabel).append(' ').append(0.0f).toString());
	}
}
