/*
 * Callback for a typed message; SkiApplication.notifyListener calls it with type 8 or 4 and null
 * text.
 */
package pellera.skiapp;

public interface MessageListener {

	void onMessage(int type, String message);

}
