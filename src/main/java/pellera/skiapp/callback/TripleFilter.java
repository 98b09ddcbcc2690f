/*
 * Declares a test over two ints and a motion flag that reports a match.
 */
package pellera.skiapp.callback;

public interface TripleFilter {

	public boolean matches(int a, int b, boolean motion);
	
}
