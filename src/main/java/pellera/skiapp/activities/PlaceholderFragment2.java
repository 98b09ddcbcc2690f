package pellera.skiapp.activities;

import android.support.v4.app.Fragment;

/** 
 *  Fragment class which represents a dummy container for empty fragment views.
 */
public final class PlaceholderFragment2 extends Fragment {

}
