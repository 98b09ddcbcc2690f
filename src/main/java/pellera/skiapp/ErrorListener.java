/*
 * Callback that receives an exception raised during some operation.
 */
package pellera.skiapp;

public interface ErrorListener {

	void onError(Exception error);

}
