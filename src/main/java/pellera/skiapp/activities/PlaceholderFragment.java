package pellera.skiapp.activities;

import android.support.v4.app.Fragment;

/**
 * This is the fragment class for a section in the page view.
 */
public final class PlaceholderFragment extends Fragment {
	/** default constructor */
	public PlaceholderFragment() { }
}
