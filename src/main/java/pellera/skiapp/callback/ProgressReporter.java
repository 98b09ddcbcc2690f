/*
 * Declares a progress sink with a total, increments, reset, advance and a cancellation query.
 */
package pellera.skiapp.callback;

public interface ProgressReporter {

	void setProgress(int delta);

	void setTotal(long total);
	
	void reset();
	
	void advance();
	
	boolean isCancelled();
	
}
