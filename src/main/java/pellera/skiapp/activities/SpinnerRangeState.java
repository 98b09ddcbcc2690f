/*
 * Stage list range and scroll state; the defaults mean no bound and no anchor.
 */
package pellera.skiapp.activities;

class SpinnerRangeState {
	public int fromIndex = 0;
	public int toIndex = Integer.MAX_VALUE;
	public int selectedItemId = -1;
}
