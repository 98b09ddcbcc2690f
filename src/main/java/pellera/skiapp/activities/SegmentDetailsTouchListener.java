/*
 * Consumes every touch on the view it is attached to and asks that view's ancestors not to
 * intercept the gesture, so swiping containers leave it alone.
 */
package pellera.skiapp.activities;

import android.view.MotionEvent;
import android.view.View;

final class SegmentDetailsTouchListener implements View.OnTouchListener
{
	private SegmentDetailsFragment fragment;
	
	SegmentDetailsTouchListener(SegmentDetailsFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public final boolean onTouch(View view, MotionEvent event)
	{
        view.getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}
}
