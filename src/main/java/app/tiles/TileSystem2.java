package app.tiles;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

/**
 * Utility functions for converting between coordinates, pixels and tiles of a Mercator tile map.
 */
public final class TileSystem2 {

	/**
	 * the min latitude at which the map can be displayed
	 */
	private static final double MinLatitude = -85.05112878;

	/**
	 * the max latitude at which the map can be displayed
	 */
	private static final double MaxLatitude = 85.05112878;

	/**
	 * the min longitude at which the map can be displayed
	 */
	private static final double MinLongitude = -180;

	/**
	 * the max longitude at which the map can be displayed
	 */
	private static final double MaxLongitude = 180;

	/**
	 * tileSize and maxZoom must stay consistent; setTileSize updates both together.
	 */
	private static int tileSize = 256;
	private static int maxZoom = 22;

	/**
	 * ensure a value is between 2 clip values
	 */
	private static double clip(final double n, final double minValue, final double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	public static int getTileSize() {
		return tileSize;
	}

	/**
	 * converts from a latitude longitude coordinate to an absolute position in the map in pixel coordinates
	 * @param latitude    the latitude of the coordinate
	 * @param longitude    the longitude of the coordinate
	 * @param levelOfDetail    the level of detail in the map
	 * @param reuse    if reuse is provided it will be used as the return value, otherwise a new Point is created
	 * @return a screen coordinate with origin at top left of the map (0,0)
	 */
	public static Point latLonToPixel(final double latitude, final double longitude, final int levelOfDetail, final Point reuse)
	{
		final Point out = reuse == null ? new Point() : reuse;
		final double latitude2 = clip(latitude, MinLatitude, MaxLatitude);
		final double longitude2 = clip(longitude, MinLongitude, MaxLongitude);

		// Fraction of the map width: 0 at -180, 0.5 at longitude 0, 1 at 180.
		final double x = (longitude2 + 180) / 360;
		final double sinLatitude = Math.sin(latitude2 * Math.PI / 180);
		// Mercator y as a fraction of map height: 0 at the top, 0.5 at the equator. Clipping
		// latitude first keeps sinLatitude below 1, so the log stays finite.
		final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		final int mapSize = getMapSize(levelOfDetail);
		// Adding 0.5 before the int cast rounds to the nearest pixel. The clip keeps the edges on
		// the map; for example, longitude 180 at level 0 gives 256.5, which becomes 255.
		out.x = (int)clip(x * mapSize + 0.5, 0, mapSize - 1);
		out.y = (int)clip(y * mapSize + 0.5, 0, mapSize - 1);
		return out;
	}

	/**
	 * Converts pixel coordinates in to tile coordinates
	 * @param pixelX    absolute pixel X coordinate at a specified level of detail
	 * @param pixelY    absolute pixel Y coordinate at a specified level of detail
	 * @param reuse    if reuse is provided it will be used as the return value, otherwise a new Point is created
	 * @return the tile coordinates containing the pixel
	 */
	public static Point pixelXYToTileXY(final int pixelX, final int pixelY, final Point reuse) {
		final Point out = reuse == null ? new Point() : reuse;
		// Integer division, so pixel 700 with 256-pixel tiles falls in tile 2.
		out.x = pixelX / tileSize;
		out.y = pixelY / tileSize;
		return out;
	}

	/**
	 * Converts a pixel to latitude/longitude coordinates given the current zoom level
	 * @param reuse    if reuse is provided it will be used as the return value, otherwise a new GeoPoint is created
	 */
	public static GeoPoint pixelXYToLatLon(final int pixelX, final int pixelY, final int levelOfDetail, final GeoPoint reuse)
	{
		final GeoPoint out = reuse == null ? new GeoPoint(0, 0) : reuse;
		final double mapSize = getMapSize(levelOfDetail);

		// After clipping to the map, x runs from -0.5 to just under 0.5, and y runs from 0.5 at
		// the top downward.
		final double x = (clip(pixelX, 0, mapSize - 1) / mapSize) - 0.5;
		final double y = 0.5 - (clip(pixelY, 0, mapSize - 1) / mapSize);

		// Inverse of the projection in latLonToPixel; y = 0 gives latitude 0.
		final double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		final double longitude = 360 * x;

		out.setLatitude(latitude);
		out.setLongitude(longitude);

		return out;
	}

	/**
	 * Sets the tile size in pixels and derives the maximum zoom level from it.
	 */
	public static void setTileSize(final int pixels) {
		// With 256 pixels, log2 is 8, so maxZoom = 31 - 8 - 1 = 22 and 256 << 22 = 2^30 still fits
		// a positive int. Other sizes use the floor of log2.
		maxZoom = 31 - ((int)(Math.log(pixels) / Math.log(2))) - 1;
		tileSize = pixels;
	}

	/**
	 * the maximum zoom level that can be used with the current map tile size
	 */
	public static int getMaxZoom() {
		return maxZoom;
	}

	/**
	 * Gets the size of the whole map in pixels at the given level of detail, limited by the maximum zoom.
	 */
	public static int getMapSize(final int levelOfDetail)
	{
		// Levels above maxZoom are capped so the shift cannot overflow. Level 0 gives 256 and
		// level 3 gives 2048.
		return tileSize << (levelOfDetail >= maxZoom ? maxZoom : levelOfDetail);
	}

}
