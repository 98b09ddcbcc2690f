/*
 * Mutable boolean box that lets code share one flag by reference.
 */
package pellera.skiapp.views.map.osm;

final class FlagHolder {
	public boolean flag;

	FlagHolder() {
	}
}
