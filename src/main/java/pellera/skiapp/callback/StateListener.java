/*
 * Declares a receiver for new ScalePair samples and for motion and sync state changes.
 */
package pellera.skiapp.callback;

import pellera.skiapp.ScalePair;

public interface StateListener {

	public void onSample(ScalePair newSample);
	
	public void onStateChanged(boolean motion, boolean sync);

}
