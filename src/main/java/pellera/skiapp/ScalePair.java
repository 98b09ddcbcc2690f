/*
 * Reduces two scale factors, each clamped to 0.1 through 1, to a root-mean-square magnitude and to
 * an angle in degrees that is 0 when both scales are equal.
 */
package pellera.skiapp;

public class ScalePair {
	private long createdAt;
	public final float scaleX;
	public final float scaleY;
	
	public ScalePair(long createdAt, float sx, float sy) {
		this.createdAt = createdAt;
		this.scaleX = sx;
		this.scaleY = sy;
	}
	
	public float magnitude() {
		float sx = clampScale(scaleX);
		float sy = clampScale(scaleY);
		float len2 = sx * sx + sy * sy;
		return (float) Math.sqrt(0.5f * len2);
	}
	
	/**
	 * NaN and values at or below 0.1 both become 0.1.
	 */
	private static float clampScale(float s) {
		if( !(s > 0.1f) )
			s = 0.1f;
		if( !(s < 1f) )
			s = 1f;
		return s;
	}
	
	public float bearing() {
		float sx = clampScale(scaleX);
		float sy = clampScale(scaleY);
		// Since both clamped values lie between 0.1 and 1, the result stays within about plus or
		// minus 39.3 degrees.
		return 360f / (2f * (float) Math.PI) * (float)Math.atan2(sy, sx) - 45f;
	}
}
