/*
 * Declares a test that accepts or rejects a pair of int values.
 */
package pellera.skiapp.callback;

public interface PairPredicate {

	public boolean accepts(int a, int b);
	
}
