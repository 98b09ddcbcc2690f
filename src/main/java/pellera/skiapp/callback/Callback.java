/*
 * Declares a receiver for SkiPoint results plus a separate completion notification.
 */
package pellera.skiapp.callback;

import pellera.skiapp.SkiPoint;

public interface Callback {

	public void onResult(SkiPoint result);
	
	public void onComplete();
	
}
