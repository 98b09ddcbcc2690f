package pellera.skiapp.views.map.osm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import pellera.skiapp.Stage;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.track.segment.Segment;

/**
 * Statistics of a stage's segments per mode (0 hold, 1 walk, 2 lift, 3 downhill), kept current by
 * its SegmentTrack and recomputed on the first read after a change. Also holds the bitmap helpers
 * of the tile loaders.
 */
public final class OsmMapTiles {

	private final Stage stage;
	private SegmentTrack track;
	private boolean dirty;
	/** runs and rides (consecutive lift or downhill segments count once), other modes per segment */
	private final int[] counts = new int[4];
	private final int[] countsAll = new int[4];
	private final long[] durations = new long[4];
	private final float[] lengths = new float[4];
	private final float[] heights = new float[4];
	private long totalDuration, waitForLift;
	private float skiMaxSpeed, minHeight, maxHeight, calories;

	public OsmMapTiles(Stage map) {
		this.stage = map;
	}

	public void addSegment(SegmentTrack track, int index) {
		this.track = track;
		dirty = true;
	}

	public void removeSegment(SegmentTrack track, int index) {
		this.track = track;
		dirty = true;
	}

	public Stage getTrackSegment() {
		return stage;
	}

	/**
	 * Waiting for a lift is a hold segment directly before a lift segment. Heights are the
	 * height ranges of the segments summed per mode.
	 */
	private void update() {
		if (!dirty) {
			return;
		}
		dirty = false;
		for (int i = 0; i < 4; i++) {
			counts[i] = countsAll[i] = 0;
			durations[i] = 0L;
			lengths[i] = heights[i] = 0.0f;
		}
		totalDuration = waitForLift = 0L;
		skiMaxSpeed = minHeight = maxHeight = calories = 0.0f;
		int last = -1;
		long hold = 0L;
		boolean first = true;
		for (int i = 0; i < track.size(); i++) {
			Segment s = track.segmentAt(i);
			if (s == null || s.state < 0 || s.state > 3) {
				continue;
			}
			int st = s.state;
			countsAll[st]++;
			if (st < 2 || st != last) {
				counts[st]++;
			}
			if (st >= 2) {
				last = st;
			}
			if (st == 2) {
				waitForLift += hold;
			}
			hold = st == 0 ? s.duration : 0L;
			durations[st] += s.duration;
			totalDuration += s.duration;
			lengths[st] += s.length;
			heights[st] += s.maxHeight - s.minHeight;
			calories += s.getEstimatedEnergy();
			if (st == 3) {
				skiMaxSpeed = Math.max(skiMaxSpeed, s.getMaxSpeed());
			}
			if (s.pointCount > 0) {
				minHeight = first ? s.minHeight : Math.min(minHeight, s.minHeight);
				maxHeight = first ? s.maxHeight : Math.max(maxHeight, s.maxHeight);
				first = false;
			}
		}
	}

	private int share(long duration) {
		return totalDuration > 0L ? (int) ((duration * 100L + totalDuration / 2) / totalDuration) : 0;
	}

	private float speed(int mode) {
		update();
		return durations[mode] > 0L ? lengths[mode] / (durations[mode] * 0.001f) : 0.0f;
	}

	public int getSkiCount() { update(); return counts[3]; }
	public int getSkiCountAll() { update(); return countsAll[3]; }
	public int getLiftCount() { update(); return counts[2]; }
	public int getLiftCountAll() { update(); return countsAll[2]; }
	public int getWalkCount() { update(); return counts[1]; }
	public int getHoldCount() { update(); return counts[0]; }

	public int getSkiTimeShare() { update(); return share(durations[3]); }
	public int getLiftTimeShare() { update(); return share(durations[2]); }
	public int getWalkTimeShare() { update(); return share(durations[1]); }
	public int getHoldTimeShare() { update(); return share(durations[0]); }
	public int getLiftTimeSharePercent() { update(); return share(waitForLift); }

	public long getSkiDuration() { update(); return durations[3]; }
	public long getLiftDuration() { update(); return durations[2]; }
	public long getWalkDuration() { update(); return durations[1]; }
	public long getHoldDuration() { update(); return durations[0]; }
	public long getTotalDuration() { update(); return totalDuration; }
	public long getWaitForLiftDuration() { update(); return waitForLift; }

	public float getSkiLength() { update(); return lengths[3]; }
	public float getLiftLength() { update(); return lengths[2]; }
	public float getWalkLength() { update(); return lengths[1]; }
	public float getSkiHeight() { update(); return heights[3]; }
	public float getLiftHeight() { update(); return heights[2]; }
	public float getSkiAverageSpeed() { return speed(3); }
	public float getLiftAverageSpeed() { return speed(2); }
	public float getWalkAverageSpeed() { return speed(1); }
	public float getSkiMaxSpeed() { update(); return skiMaxSpeed; }
	public float getMinHeight() { update(); return minHeight; }
	public float getMaxHeight() { update(); return maxHeight; }
	/** the speed-weighted hours that UnitFormatter.appendCalories turns into kcal */
	public float getTotalCalories() { update(); return calories; }

	/**
	 * Cuts the part of a tile zoomOffset levels lower that covers tile (x, y) and scales it up to
	 * the full tile size.
	 */
	static Bitmap scaleBitmap(Bitmap bitmap, int x, int y, int zoomOffset) {
		int n = 1 << zoomOffset;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap part = Bitmap.createBitmap(bitmap, (x % n) * w / n, (y % n) * h / n,
				Math.max(1, w / n), Math.max(1, h / n));
		return Bitmap.createScaledBitmap(part, w, h, false);
	}

	static Bitmap decodeStream(InputStream inputStream) {
		return BitmapFactory.decodeStream(inputStream);
	}
}
