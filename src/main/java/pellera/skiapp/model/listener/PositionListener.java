/*
 * Callback contract for cursor item changes and index changes.
 */
package pellera.skiapp.model.listener;

import pellera.skiapp.segment3.SlotCursor;

public interface PositionListener {
	void onItemChanged(SlotCursor data);
	void onIndexChanged(int newIndex);
}
