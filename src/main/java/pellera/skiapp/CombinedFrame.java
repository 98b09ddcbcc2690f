/*
 * Composes two Route frames into one mapping: offset is the later origin expressed in the earlier
 * frame's local axes, and apply transforms v by the product earlier.frame times later.frame, then
 * adds offset to its components.
 */
package pellera.skiapp;

import pellera.skiapp.segment.Matrix3;
import pellera.skiapp.segment.Vec3d;
import pellera.skiapp.segment.Vec3f;

public class CombinedFrame {
	public final Vec3f offset;
	private Matrix3 transform;
	
	public CombinedFrame(Route earlier, Route later) {
		Vec3d vd = later.origin.copy();
		earlier.toLocalPoint(vd);
		this.offset = new Vec3f(vd);
		
		this.transform = earlier.frame.multiply(later.frame);
	}
	
	public void apply(Vec3f v) {
		transform.transform(v);

		v.x += this.offset.x;
		v.y += this.offset.y;
		v.z += this.offset.z;
	}
	
	public String toString() {
		return "( o" + offset + ", m" + transform;
	}
}
