/*
 * Drawable resource ids for the two profile graph backgrounds, shared by the views that implement
 * this interface.
 */
package pellera.skiapp.views;

import pellera.skiapp.lite.R;

public interface GraphBackgrounds {
	final int mountainBackground = R.drawable.mountain_background_hd;
	final int speedBackground = R.drawable.speed_background_hd;
}
