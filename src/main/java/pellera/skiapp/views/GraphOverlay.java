/*
 * Callbacks that ProfileGraphView uses to pick the highlighted value and end index, and to style
 * the paint for each segment.
 */
package pellera.skiapp.views;

import android.graphics.Paint;

public interface GraphOverlay {
	public int getValueIndex();
	public abstract int getEndIndex();
	void decorate(Paint highlightPaint, float value, int alpha);
}
