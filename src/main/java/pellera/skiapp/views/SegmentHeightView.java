/*
 * Altitude profile: plots the value at offset 3 of each track record in cyan over the mountain
 * background. The vertical range is fitted around the track's minimum and maximum height.
 */
package pellera.skiapp.views;

import android.content.Context;
import android.util.AttributeSet;

import pellera.skiapp.segment3.TrackSegment;

public class SegmentHeightView extends ProfileGraphView {
	public SegmentHeightView(Context context, AttributeSet attrs) {
		// The arguments are the label offset factor, the offset of the plotted value within each
		// 9-float record, the line colour and the background resource.
		super(context,attrs,3.3f,3,0xFF00FFFF,mountainBackground);
	}

	@Override
	protected final String formatLabel(float p) {
		final StringBuffer label = new StringBuffer();

		if(formatter != null)
			formatter.appendAltitude(label, p);
		else
			label.append((int) p).append('m');

		return label.toString();
	}

	@Override
	protected final float getRange() {
		final TrackSegment track = getTrack();
		// Range is getMaxHeight() minus getMinHeight(), but at least 50, so a nearly flat run still
		// spans 50 units. For example, 1200 and 1180 give 50.
		return Math.max((track != null ? track.getMaxHeight() : 0) - (track != null ? track.getMinHeight() : 0), 50);
	}
	@Override
	protected final float getCenter() {
		final TrackSegment track = getTrack();
		// The midpoint of the minimum and maximum height sits at mid-height. Heights of 1180 and
		// 1200 centre on 1190, so with the 50 floor the axis runs from 1165 to 1215.
		return ((track != null ? track.getMaxHeight() : 0) + (track != null ? track.getMinHeight() : 0)) * 0.5f;
	}
}
