/*
 * Speed profile: plots the value at offset 0 of each track record in yellow over the speed
 * background. The axis starts at zero and reaches the track's top speed.
 */
package pellera.skiapp.views;

import android.content.Context;
import android.util.AttributeSet;

import pellera.skiapp.segment3.TrackSegment;

public class SegmentVelocityView extends ProfileGraphView {
	public SegmentVelocityView(Context context, AttributeSet attrs) {
		super(context,attrs,3.3f,0,0xFFFFFF00,speedBackground);
	}

	@Override
	protected final String formatLabel(float p) {
		final StringBuffer label = new StringBuffer();

		if(formatter != null)
			formatter.appendSpeed(label, p);
		else
			label.append((int) p).append("m/s");

		return label.toString();
	}

	@Override
	protected final float getRange() {
		final TrackSegment track = getTrack();
		// The range never drops below 20 / 3.6, about 5.56, so a slow or missing track still gets
		// a readable axis.
		return Math.max(track != null ? track.getMaxSpeed() : 0, 20 / 3.6f);
	}
	@Override
	protected final float getCenter() {
		final TrackSegment track = getTrack();
		// Centring on half the range puts the lower edge at zero: a top speed of 15 centres on 7.5
		// and the axis spans 0 to 15.
		return (0 + Math.max(track != null ? track.getMaxSpeed() : 0, 20 / 3.6f)) * 0.5f;
	}
}
