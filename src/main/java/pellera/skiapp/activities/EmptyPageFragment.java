package pellera.skiapp.activities;

import android.support.v4.app.Fragment;

/**
 * Empty fragment without subviews. Used in pager adapter.
 */
public final class EmptyPageFragment extends Fragment {
}
