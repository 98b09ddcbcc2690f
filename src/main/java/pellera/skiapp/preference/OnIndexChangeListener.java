package pellera.skiapp.preference;

/**
 * Provides notification when a selected index changes
 *
 */
public interface OnIndexChangeListener {

	/**
	 * Called when the index of an item changes.
	 * 
	 * @param index The index that changed
	 */
	public void onIndexChanged(int index);
}
