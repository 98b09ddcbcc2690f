/*
 * Keeps a ring of at most 511 recent Kinematics samples built from location fixes, tracks running
 * speed, altitude, progress, distance and time statistics over them, and hands older parts off as
 * Segment objects appended to a Stage of the StageTimeline. addFix builds a sample from a
 * SampleHistory and passes it to addSample. addSample stores it, updates the statistics and calls
 * flushUpTo when the dominant load state changes, when the buffer nears capacity, or when it holds
 * at least the start-time setting. flushUpTo creates the segment, and removeOldest drops the
 * handed-off samples and rebuilds the statistics; reset, flush and finish end a run through the
 * same path. Offsets used by sampleAt, findIndex and flushUpTo count from the newest sample at 0.
 * The static helpers copy and delete files, read and write length-prefixed UTF-16 string blocks,
 * build a colour ramp, month indices and file names.
 */
package pellera.skiapp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.motion.SpeedCurve;
import pellera.skiapp.segment.Kinematics;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment.TrackOptions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

/**
 * A circular buffer of recent track samples, with segmentation into runs and running statistics.
 * Also holds a few static file and string helpers.
 */
public class TrackBuffer {

	private final SpeedCurve params;
	private final TrackOptions settings;
	private final StageTimeline timeline;
	/**
	 * capacity must stay a power of two, since indexMask = capacity - 1 makes "& indexMask" a
	 * wrap-around modulo; with 512 the mask is 511.
	 */
	private final int capacity = 512; // Buffer capacity in samples
	private final int indexMask = capacity - 1;
	private Kinematics[] samples;
	/**
	 * readIndex is the slot of the oldest sample and writeIndex the next free slot; equal indices
	 * mean empty, so at most capacity - 1 samples are held.
	 */
	private int readIndex;
	private int writeIndex; // Head and tail of the circular buffer
	/**
	 * Always recomputed as (writeIndex - readIndex) & indexMask, e.g. writeIndex 3 and readIndex
	 * 510 give 5.
	 */
	private int count;
	/**
	 * -1 means no dominant load state yet; addSample adopts the newest sample's index while it is
	 * -1, and reset sets it back.
	 */
	private int currentIndex = -1;
	/**
	 * maxValue and minValue track sample speed; the altitude pair tracks state.altitude.
	 */
	private float maxValue, maxAltitude;
	private float minValue, minAltitude;
	/**
	 * The rate pair tracks progress; weightedRate sums each step's duration times the newer
	 * sample's loadFactor, so dividing by totalTime gives a time-weighted mean.
	 */
	private float maxRate, minRate, weightedRate;
	private double totalDistance, horizontalDistance, totalAltitudeChange;
	private long totalTime;
	/**
	 * True after construction and after every flushUpTo that gets past its empty check; cleared
	 * when addSample announces a new sequence and by finish.
	 */
	private boolean pending = true;
	private boolean logEnabled;
	private String log;

	/**
	 * Constructs a TrackBuffer that always holds 512 samples.
	 *
	 * @param capacity Ignored.
	 * @param params   Speed calculation parameters.
	 * @param settings Track settings.
	 * @param timeline Activity timeline.
	 */
	public TrackBuffer(final int capacity, SpeedCurve params, TrackOptions settings, StageTimeline timeline) {
		this.params = params;
		this.settings = settings;
		this.timeline = timeline;
		pending = true;
		// Sized with the literal 512, which has to equal capacity for the masked indices to stay
		// in bounds.
		samples = new Kinematics[512];
	}

	/**
	 * @param root directory to count
	 * @return number of entries in the directory tree, subdirectories included
	 */
	public static int countFiles(File root) {
		// Directory entries count themselves and then their contents; e.g. 2 files plus a folder
		// holding 3 files give 6. An unlistable directory adds 0.
		int count = 0;
		File[] directoryEntries = root.listFiles();
		if (directoryEntries != null) {
			count += directoryEntries.length;
			for (File entry : directoryEntries) {
				if (entry.isDirectory()) {
					count += countFiles(entry);
				}
			}
		}
		return count;
	}

	// Compares by reference with the marker returned by readString
	public static boolean isInvalidString(String data) {
		// String literals are interned, so the literal returned by readString matches here, while
		// an equal string built at runtime, for example with new String, does not.
		return data == "<invalid>";
	}

	/**
	 * A wrong block code throws after the two ints are read, before any string bytes are consumed.
	 */
	public static String readStringBlock(int code, DataInput in) throws IOException {
		int blockId = in.readInt();
		int byteCount = in.readInt();
		if (blockId != code) {
			throw new IOException("String block code invalid, expected=" + code + ", actual=" + blockId + "\n");
		} else {
			return readString(byteCount, in);
		}
	}

	public static void checkBounds(int arrayLength, int offset, int count) {
		// (offset | count) < 0 catches either value being negative through the sign bit, and
		// arrayLength - offset < count avoids the overflow offset + count could hit; e.g. length
		// 10, offset 4, count 7 gives 6 < 7 and throws.
		if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
			throw new ArrayIndexOutOfBoundsException("offset=" + offset + ", count=" + count + ", array length=" + arrayLength);
		}
	}

	/**
	 * Hands the older part of the buffer to the current track as a segment and drops it from the buffer.
	 *
	 * @param boundary the new load state
	 * @param num      the previous load state
	 * @param flag     offset, counted from the newest sample, of the oldest sample to keep
	 * @param flag2    whether a change of load state caused the flush
	 */
	private void flushUpTo(int boundary, int num, int flag, boolean flag2) {

		// Counts the samples from the oldest through offset flag, e.g. count 20 and flag 4 give
		// 16; with none there is nothing to hand off.
		int size = this.count - flag;
		if (size <= 0) {
			return;
		}
		long endMillis = sampleAt(flag).time;
		long beginMillis = firstSample().time;
		long gapSpan = endMillis - beginMillis;
		// The old pending value picks the stage: while pending the timeline's last stage is
		// extended, otherwise a stage is obtained for the oldest sample's time. pending is set
		// again either way.
		boolean hasPending = pending;
		pending = true;
		Stage tail = hasPending ? timeline.getLastStage() : timeline.obtainStage(beginMillis);
		SegmentTrack reader = tail != null ? tail.loadBody() : null;
		Segment previous = reader != null ? reader.lastSegment() : null;
		boolean useSpeed;
		boolean wasBreak;
		// Under 45 s between the oldest and the kept sample, a break is recognised when the last
		// segment's state is at or above the previous load state and it ends at the timeline's
		// next sequence; longer spans need an exact state match and never take the split path.
		if (gapSpan < 45000L) {
			useSpeed = (num <= boundary) & flag2;
			wasBreak = previous != null && num <= previous.state && previous.sequenceEnd == timeline.getNextSequence();
		} else {
			useSpeed = false;
			wasBreak = previous != null && num == previous.state && previous.sequenceEnd == timeline.getNextSequence();
		}
		// When the split path applies but the last segment is no break, the method returns with
		// the buffer untouched.
		if (useSpeed) {
			if (wasBreak) {
				// Example: count 20 and size 16 give splitAt 8 and startIdx 12, so the segment is
				// built with offset 12 and removeOldest keeps the 13 newest samples.
				int splitAt = size / 2;
				int startIdx = this.count - splitAt;
				if (reader == null || splitAt <= 0) {
					removeOldest(startIdx + 1);
					return;
				}
				// The segment is created before removeOldest, while the samples up to its offset
				// are still buffered; the sample at that offset is kept as the new oldest.
				Segment segment = new Segment(reader, this, startIdx, this.settings.isRecording(), this.timeline.nextId());
				removeOldest(startIdx + 1);
				reader.append(segment, true, settings);
			}
		} else if (wasBreak) {
			if (reader == null || size <= 0) {
				removeOldest(flag + 1);
				return;
			}
			// Same order as above; append receives true on both break paths and false otherwise.
			Segment segment = new Segment(reader, this, flag, settings.isRecording(), timeline.nextId());
			removeOldest(flag + 1);
			reader.append(segment, true, settings);
		} else if (reader != null && size > 0) {
			Segment segment2 = new Segment(reader, this, flag, settings.isRecording(), timeline.nextId());
			removeOldest(flag + 1);
			reader.append(segment2, false, settings);
		} else {
			// Without a stage body nothing is created, yet the older samples are still dropped.
			removeOldest(flag + 1);
		}

	}

	/**
	 * Math.sqrt gives NaN for negatives; clamping to 0 keeps horizontalDistance from turning NaN
	 * if rounding makes the squared difference slightly negative.
	 */
	public static float safeSqrt(float f) {
		if (f >= 0.0f) {
			return (float) Math.sqrt(f);
		} else {
			return 0.0f;
		}
	}

	/**
	 * Clamps ratio to 0..1 and runs four linear legs: blue to cyan, to green, to yellow, to red.
	 * Example: ratio 0.625 gives t 2.5, so red (int)(0.5 * 255) = 127, green 255, blue 0.
	 */
	public static int heatColor(float ratio, int alpha) {
		int r, g, b;
		float t = 4f * ratio;
		if (t < 0f) {
			t = 0f;
		}
		if (t > 4f) {
			t = 4f;
		}
		if (t <= 1f) {
			r = 0;
			g = (int) (t * 255f);
			b = 255;
		} else if (t <= 2f) {
			r = 0;
			g = 255;
			b = (int) ((2f - t) * 255f);
		} else if (t <= 3f) {
			r = (int) ((t - 2f) * 255f);
			g = 255;
			b = 0;
		} else {
			r = 255;
			g = (int) ((4f - t) * 255f);
			b = 0;
		}
		return Color.argb(alpha, r, g, b);
	}

	/**
	 * month is zero-based like Calendar.MONTH, so values match monthIndexOf; e.g. year 100, month
	 * 5 gives 1205.
	 */
	public static int monthIndex(int year, int month) {
		return year * 12 + month;
	}

	public static int monthIndexOf(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH);
	}

	/**
	 * Binary search over the samples, ordered newest first.
	 *
	 * @return offset from the newest sample of a sample at or before targetTime, or -1
	 */
	private int binarySearchIndex(long targetTime, int low, int high) {
		// Searches offsets in [low, high); an empty range yields -1.
		int index = -1;
		if (high > low) {
			int mid = (high + low) / 2;
			long diff = (samples[count - 1 - mid + readIndex & indexMask]).time - targetTime;
			// A sample newer than targetTime sends the search to larger, older offsets; an older
			// one first tries the newer half and falls back to mid. With times rising toward the
			// newest, this returns the smallest offset whose time is at or before targetTime.
			if (diff > 0L) {
				index = binarySearchIndex(targetTime, mid + 1, high);
			} else {
				if (diff < 0L) {
					index = binarySearchIndex(targetTime, low, mid);
					if (index != -1) {
						return index;
					}
				}
				index = mid;
			}
		}
		return index;
	}

	/**
	 * Writes the layout readStringBlock expects: code, then -1 for null or the byte count
	 * (writeChars uses two bytes per char), then the chars; e.g. "ab" gives count 4.
	 */
	public static void writeStringBlock(int code, String str, DataOutput out) throws IOException {
		out.writeInt(code);
		if (str == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(str.length() << 1);
			out.writeChars(str);
		}

	}

	/**
	 * Only lengths are compared, so a target with the resource's length is left as is; the
	 * descriptor is closed in every case.
	 */
	public static void copyRawResource(Context context, int resourceId, File file) throws IOException {
		AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(resourceId);
		try {
		if (descriptor.getLength() != file.length()) {
			InputStream in = descriptor.createInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];

			int size;
			while ((size = in.read(buffer)) > 0) {
				out.write(buffer, 0, size);
			}

			out.close();
			in.close();
		}
		} finally {
			descriptor.close();
		}
	}

	private void addSample(Kinematics sample, boolean flag) {
		// A null sample ends the run. With flag false the sample is not stored, but the gap check
		// below may still reset the run.
		if (sample == null) {
			reset();
			return;
		}
		Kinematics last = lastSample();
		if (last != null) {
			// Time going backwards, or a gap longer than the end-time setting together with a move
			// farther than the speed setting, ends the previous run first.
			long gap = sample.time - last.time;
			if (gap < 0L ||
					gap > settings.getEndTime() && sample.frame.origin.distance(last.frame.origin) > settings.getSpeed()) {
				reset();
			}
		}
		if (flag) {
			// For the first sample of a run, a last stage ending more than an hour (3600000 ms)
			// before it, or beginning more than an hour after it, is ignored; if none remains
			// while pending, a new sequence is announced and pending cleared.
			if (count == 0) {
				long sampleTime = sample.time;
				Stage stage = timeline.getLastStage();
				if (stage != null) {
					long df = sampleTime - stage.getTimeEnd();
					long df2 = stage.getTimeBegin() - sampleTime;
					if (df > 3600000L || df2 > 3600000L) {
						stage = null;
					}
				}
				if (pending && stage == null) {
					pending = false;
					int nextSequence = timeline.getNextSequence();
					timeline.notifyChanged(nextSequence, nextSequence + 1, true);
				}
			}
			samples[writeIndex] = sample;
			writeIndex = writeIndex + 1 & indexMask;
			// Meeting indices would read as empty, so the oldest slot is freed and readIndex
			// advanced.
			if (writeIndex == readIndex) {
				samples[readIndex] = null;
				readIndex = readIndex + 1 & indexMask;
			}
			count = writeIndex - readIndex & indexMask;
			float speed = sample.speed;
			float accel = (float) sample.state.altitude;
			// The step's 3D distance, the distance left after removing the altitude change, the
			// absolute altitude change and the duration are added; e.g. dx 3, dy 4, dz 0 with no
			// altitude change add 5 to both distances.
			if (last != null) {
				maxValue = maxValue < speed ? speed : maxValue;
				minValue = minValue > speed ? speed : minValue;
				maxAltitude = maxAltitude < accel ? accel : maxAltitude;
				minAltitude = minAltitude > accel ? accel : minAltitude;
				minRate = minRate < sample.progress ? minRate : sample.progress;
				maxRate = maxRate > sample.progress ? maxRate : sample.progress;
				float dx = (float) (sample.frame.origin.x - last.frame.origin.x);
				float dy = (float) (sample.frame.origin.y - last.frame.origin.y);
				float dz = (float) (sample.frame.origin.z - last.frame.origin.z);
				float dAccel = (float) (sample.state.altitude - last.state.altitude);
				totalDistance += Math.sqrt(dx * dx + dy * dy + dz * dz);
				horizontalDistance += safeSqrt(dx * dx + dy * dy + dz * dz - dAccel * dAccel);
				totalAltitudeChange += Math.abs(dAccel);
				long duration = sample.time - last.time;
				weightedRate += duration * sample.loadFactor;
				totalTime += duration;
			} else {
				// The first sample into an empty buffer starts the extremes at its own values.
				maxValue = speed;
				minValue = speed;
				maxAltitude = accel;
				minAltitude = accel;
				maxRate = sample.progress;
				minRate = sample.progress;
				totalTime = 0L;
				totalDistance = 0.0D;
			}

			// On a change of the dominant load state, find where the old state ended and flush up to there
			if (count > 0) {
				Kinematics newest = lastSample();
				int idx = newest.getMaxLoadIndex();
				int cur = currentIndex;
				boolean switching = false;
				int end = 0;
				// A switch needs at least 0.75 weight on the new state in the newest sample, or
				// the current state falling below 0.25.
				if (idx != cur) {
					if (cur != -1) {
						switching = newest.weights[idx] >= 0.75f ||
								newest.weights[currentIndex] < 0.25f;
						if (switching) {
							end = count;
							// Moving to a lower state index, end is the first older offset not
							// dominated by the new state, so only the new state's run is kept.
							if (currentIndex > idx) {
								for (int i = 1; i < count; i++) {
									if (sampleAt(i).getMaxLoadIndex() != idx) {
										end = i;
										i = count;
									}
								}
							} else {
								// Moving to a higher index, end is the first older offset still
								// dominated by the old state; the loop then moves end up to 10
								// samples older, stopping after the first with new-state weight
								// below 0.25 and old-state weight above 0.75 (next = count ends
								// it).
								for (int i = 1; i < count; i++) {
									if (sampleAt(i).getMaxLoadIndex() == currentIndex) {
										end = i;
										i = count;
									}
								}
								int remaining = 10;
								int next;
								for (int i = end + 1; i < count && remaining > 0; i = next + 1) {
									Kinematics older = sampleAt(i);
									next = !(older.weights[idx] >= 0.25f)
											&& !(older.weights[currentIndex] <= 0.75f) ? count : i;
									remaining--;
									end = i;
								}
							}
						}
					} else {
						currentIndex = idx;
					}
				}
				int idx2;
				if (switching) {
					// currentIndex changes before flushUpTo, which gets the new state as boundary
					// and the old one as num.
					idx2 = currentIndex;
					currentIndex = idx;
					flushUpTo(idx, idx2, end, true);
				}
			}
			// From count 502 (capacity minus 10) or once buffered time reaches the start-time
			// setting, samples older than the newest one at least 46 s back are handed off; e.g.
			// newest at 100000 ms keeps back to the newest at or before 54000 ms.
			if (count + 10 >= capacity ||
					totalTime >= settings.getStartTime()) {
				int found = findIndex(0, 46000L);
				if (found >= 0) {
					int current = currentIndex;
					flushUpTo(current, current, found, false);
				}
			}

		}
	}

	/**
	 * copyTree passes its own buffer so one buffer serves a whole tree; the finally blocks close
	 * the output, then the input, on success or failure.
	 */
	private static void copyFileContents(File source, File destination, byte[] buffer) throws IOException {
		if (buffer == null) {
			buffer = new byte[8192];
		}
		int read;
		InputStream inputStream = new FileInputStream(source);
		try {
			OutputStream outputStream = new FileOutputStream(destination);
			try {
				while ((read = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, read);
				}
			} finally {
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}

	public static void deleteRecursive(File root) {
		clearDirectory(root);
		// A failed delete is not reported.
		root.delete();
	}

	/**
	 * false when source cannot be listed, else true only if every rename worked; &= still calls
	 * renameTo for later files after a failure, and an empty source gives true.
	 */
	public static boolean moveAllFiles(File source, File destination) {
		boolean result = false;
		File[] files = source.listFiles();
		if (files != null) {
			result = true;
			int count = files.length;
			for (int i = 0; i < count; i++) {
				File file = files[i];
				result &= file.renameTo(new File(destination, file.getName()));
			}
		}
		return result;
	}

	/**
	 * Approximates tanh by splitting off parts of the argument whose exponentials are known;
	 * saturates at 1 from 5.3 on.
	 */
	public static float fastTanh(float value) {
		float result = 1.0F;
		// Only the magnitude is processed; the sign is restored at the end since tanh is odd.
		float v = value >= 0.0F ? value : -value;
		if (v < 5.3f) {
			float res = 1.0F;
			// res accumulates the factor paired with each amount split off, and the reciprocal
			// factor when a negative remainder is pushed back.
			for (; v >= 1.7006f; v -= 1.7006f) {
				res *= 30.0F;
			}
			if (v >= 0.87665f) {
				v -= 1.1513f;
				res *= 10.0F;
			}
			if (v >= 0.2939f) {
				v -= 0.5493f;
				res *= 3.0F;
			}
			if (v >= 0.127699f) {
				v -= 0.2554f;
				res *= 1.6666666f;
			} else if (v <= -0.127699f) {
				v += 0.2554f;
				res *= 0.6f;
			}
			if (v >= 0.0122f) {
				v -= 0.0244f;
				res *= 1.05f;
			} else if (v <= -0.0122f) {
				v += 0.0244f;
				res *= 0.95238096f;
			}
			// (res - 1) / (res + 1) gives tanh of the part split off, and the remainder v is added
			// by the first-order step tanh(S + v) ≈ tanh(S) + (1 - tanh²(S))·v; value 0 leaves res
			// 1 and result 0.
			float z2 = (res - 1) / (res + 1);
			result = (1.0F - z2 * z2) * v + z2;
		}
		if (value >= 0.0F) {
			return result;
		}
		return -result;
	}

	public static String readString(int length, DataInput in) throws IOException {
		// -1 means null; an odd count cannot hold whole chars, so its bytes are skipped and the
		// shared marker returned; otherwise count / 2 chars are read, e.g. 4 bytes give 2.
		if (length == -1) {
			return null;
		} else if ((length & 1) != 0) {
			in.skipBytes(length);
			return "<invalid>";
		} else {
			char[] data = new char[length / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = in.readChar();
			}
			return new String(data);
		}
	}

	public static String toSafeFileName(String text) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// Letters, digits and underscore pass straight through; '|' becomes '_', '~' and '€'
			// are kept.
			if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && (ch < '0' || ch > '9') && ch != '_') {
				if (ch == '|') {
					buf.append('_');
					continue;
				} else if (ch == '~' || ch == '€') {
					buf.append(ch);
					continue;
				} else {
					// The switch rewrites a few codes to 'x', '.', a single quote or '_'; every
					// other character, listed in a case or not, reaches the final append
					// unchanged, e.g. "a|b" gives "a_b".
					switch (ch) {
						case 42: {
							ch = 'x';
							break;
						}
						case 47:
						case 58:
						case 92: {
							ch = '.';
							break;
						}
						case 34: {
							ch = '\'';
							break;
						}
						case 59:
						case 61:
						case 64: {
							break;
						}
						case 40:
						case 41:
						case 43:
						case 44:
						case 45:
						case 46: {
							break;
						}
						case 60:
						case 62:
						case 63: {
							buf.append('_');
							continue;
						}
						case 32:
						case 33:
						case 35:
						case 36:
						case 37:
						case 38: {
							break;
						}
					}
				}
			}
			buf.append(ch);
		}
		return buf.toString();
	}

	/**
	 * Depth first, so subdirectories are emptied before their own delete; the directory itself
	 * stays and failed deletes are ignored.
	 */
	public static void clearDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files != null) {
			for (File child : files) {
				if (child.isDirectory()) {
					clearDirectory(child);
				}
				child.delete();
			}
		}
	}

	public static void copyFile(File source, File destination) throws IOException {
		copyFileContents(source, destination, null);
	}

	private static void copyTree(File source, File destination, byte[] buffer) throws IOException {
		// A source that is not a directory copies nothing, not even as a single file.
		if (source.isDirectory()) {
			if (buffer == null) {
				buffer = new byte[8192];
			}
			ensureDirectory(destination);
			File[] files = source.listFiles();
			if (files != null) {
				for (File file : files) {
					File target = new File(destination, file.getName());
					if (file.isDirectory()) {
						copyTree(file, target, buffer);
					} else {
						copyFileContents(file, target, buffer);
					}
				}
			}
		}
	}

	/**
	 * Inverse of monthIndex: 1205 splits into year 100 and month 5; clear() zeroes the time
	 * fields, giving midnight on the 1st in the default time zone.
	 */
	public static long monthStartMillis(int index) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(index / 12, index % 12, 1);
		return c.getTimeInMillis();
	}

	public static void ensureDirectory(File directory) throws IOException {
		// An existing non-directory at the path makes mkdirs fail, so this throws.
		if (directory.exists() && directory.isDirectory() || directory.mkdirs()) {
			return;
		}
		throw new IOException("Failed to create directory " + directory);
	}

	public static void copyDirectory(File sourceDir, File destinationDir) throws IOException {
		copyTree(sourceDir, destinationDir, null);
	}

	/**
	 * Builds a name from the current local date and time as yyyyMMdd_HHmmss.
	 *
	 * @return file name
	 */
	public static String timestampName() {
		String name;
		Date date = new Date();
		int year = date.getYear() + 1900;
		int month = date.getMonth() + 1;
		int day = date.getDate();
		// Packs HHmmss as decimal digits, e.g. 00:09:30 gives 930.
		int time = 10000 * date.getHours() + 100 * date.getMinutes() + date.getSeconds();
		StringBuffer buffer = new StringBuffer();
		buffer.append((year * 100 + month) * 100 + day);
		buffer.append("_");
		// Adds a '0' for each power of ten from 100000 down that exceeds time, so 930 reads
		// 000930; at midnight six zeros are written and the value is skipped.
		for (int zeros = 100000; zeros > time; zeros /= 10) {
			buffer.append((char) '0');
		}
		if (time > 0) {
			buffer.append(time);
		}
		name = buffer.toString();
		return name;
	}

	/**
	 * Ends the current run: flushes it as a segment, clears the buffer and notifies the timeline.
	 */
	private void reset() {
		// With offset 0 the flush keeps only the newest sample, so count is still positive and the
		// clear below runs.
		if (count > 1) {
			int current = currentIndex;
			flushUpTo(current, current, 0, false);
		}
		currentIndex = -1;
		if (count > 0) {
			clear();
			int next = timeline.nextId();
			timeline.notifyRange(next, next + 1);
		}
	}

	private void removeOldest(int minCount) {
		// Keeps the minCount newest samples; with count at or below minCount nothing is removed,
		// but the statistics are rebuilt either way.
		int removeCount = count - minCount;
		if (removeCount > 0) {
			int newReadIndex = readIndex + removeCount & indexMask;
			for (int i = 0; i < removeCount; i++) {
				int pos = readIndex + i & indexMask;
				samples[pos] = null;
			}
			readIndex = newReadIndex;
			count = writeIndex - readIndex & indexMask;
		}
		recomputeStats();
	}

	/**
	 * Recalculates buffer statistics based on samples.
	 */
	private void recomputeStats() {
		maxValue = maxAltitude = minValue = minAltitude = totalTime = 0L;
		totalDistance = 0.0D;
		weightedRate = 0.0F;
		if (count > 0) {
			// Starts at the oldest sample (offset count - 1) and steps toward offset 0, adding
			// each newer sample's step the way addSample does.
			Kinematics lastSample = sampleAt(count - 1);
			float speed = lastSample.speed;
			float accel = (float) lastSample.state.altitude;
			long time = lastSample.time;
			minValue = speed;
			maxValue = speed;
			minAltitude = accel;
			maxAltitude = accel;
			minRate = lastSample.progress;
			maxRate = lastSample.progress;
			int i = count - 2;
			while (i >= 0) {
				Kinematics previousSample = sampleAt(i);
				float previousSpeed = previousSample.speed;
				float previousAccel = (float) previousSample.state.altitude;
				long previousTime = previousSample.time;
				float dx = (float) (previousSample.frame.origin.x - lastSample.frame.origin.x);
				float dy = (float) (previousSample.frame.origin.y - lastSample.frame.origin.y);
				float dz = (float) (previousSample.frame.origin.z - lastSample.frame.origin.z);
				float dAccel = (float) (previousSample.state.altitude - lastSample.state.altitude);
				totalDistance += Math.sqrt(dx * dx + dy * dy + dz * dz);
				horizontalDistance += safeSqrt(dx * dx + dy * dy + dz * dz - dAccel * dAccel);
				totalAltitudeChange += Math.abs(dAccel);
				// Newer minus older, positive for ordered samples; the reversed position
				// differences are squared or made absolute, so their sign does not matter.
				long timeDiff = previousTime - time;
				totalTime += timeDiff;
				weightedRate += timeDiff * previousSample.loadFactor;
				maxAltitude = maxAltitude < previousAccel ? previousAccel : maxAltitude;
				minAltitude = minAltitude > previousAccel ? previousAccel : minAltitude;
				maxValue = maxValue < previousSpeed ? previousSpeed : maxValue;
				minValue = minValue > previousSpeed ? previousSpeed : minValue;
				minRate = minRate < previousSample.progress ? minRate : previousSample.progress;
				maxRate = maxRate > previousSample.progress ? maxRate : previousSample.progress;
				lastSample = previousSample;
				time = previousTime;
				--i;
			}
		}
	}

	public int findIndex(int isMoving, long extraTime) {
		// Searches offsets 1 to count - 1 against newest time minus extraTime, so the newest is
		// never returned; -1 when empty or every sample is newer than the target.
		int index = -1;
		if (count > 0) {
			Kinematics param = samples[count - 1 + readIndex & indexMask];
			index = binarySearchIndex(param.time - extraTime, 1, count);
		}
		return index;
	}

	/**
	 * Creates a named segment from the whole buffer.
	 *
	 * @param name The name of the segment.
	 * @return A new Segment object, or null if no samples are present.
	 */
	public Segment startSegment(String name) {
		Segment segment = null;
		if (count > 0) {
			segment = new Segment(null, this, 0, settings.isRecording(), timeline.getNextSequence());
			segment.rename(name);
		}
		return segment;
	}

	/**
	 * Builds a sample from the recent fixes in the history and adds it to the buffer.
	 *
	 * @param track Recent history containing SkiPoint timestamps and positions.
	 * @param fix   The newest fix, or null to end the current run.
	 */
	public void addFix(SampleHistory track, SkiPoint fix) {
		if (fix != null) {
			int i = 0;
			// tailIndex is one duration back from the newest fix and headIndex a further duration
			// back; a found distance index newer than headIndex is pushed back to it.
			int tailIndex = track.findIndexByTime(i, params.durationMillis);
			int headIndex = track.findIndexByTime(tailIndex, params.durationMillis);
			int idx = track.findIndexByDistance(i, params.topSpeed);
			if (idx < headIndex && idx >= 0) {
				idx = headIndex;
			}
			// The OR is negative if any index is, so all three must be found.
			if ((i | tailIndex | headIndex) >= 0) {
				SkiPoint headFix = track.getFromNewest(tailIndex);
				Kinematics lastSample = lastSample();
				// With an empty buffer the gap defaults to the duration setting; the check below
				// passes a fix that is newer, or more than 10 s older, than the last sample.
				long timeGap = settings.getDuration();
				if (lastSample != null) {
					timeGap = headFix.timestamp - lastSample.time;
				}
				if (timeGap > 0L || timeGap < -10000L) {
					SkiPoint midFix = track.getFromNewest(i);
					SkiPoint tailFix = track.getFromNewest(headIndex);
					SkiPoint entryFix = track.getFromNewest(idx);
					boolean append = logEnabled | settings.isRecording();
					StringBuffer logBuffer = append ? new StringBuffer() : null;
					long deltaDistance = midFix.timestamp - headFix.timestamp;
					long deltaTail = headFix.timestamp - tailFix.timestamp;
					// Shorter span divided by repeatCount, e.g. spans 4000 and 6000 ms with
					// repeatCount 4 give 1000 ms.
					long timeStep = (deltaDistance < deltaTail ? deltaDistance : deltaTail) / params.repeatCount;
					// A span counts as a gap only if it exceeds the end-time setting and its fixes
					// are farther apart than the speed setting; either gap skips the sample.
					boolean isLongTailGap = deltaDistance > settings.getEndTime();
					boolean isLongEntryGap = deltaTail > settings.getEndTime();
					if (isLongTailGap) {
						isLongTailGap &= midFix.position.distanceTo(headFix.position) > settings.getSpeed();
					}
					if (isLongEntryGap) {
						isLongEntryGap &= tailFix.position.distanceTo(headFix.position) > settings.getSpeed();
					}
					if (!isLongTailGap && !isLongEntryGap) {
						float useSpeed = track.estimate(tailIndex, timeStep);
						Kinematics sample = new Kinematics(midFix, headFix, tailFix, entryFix, useSpeed, true);
						float decision = sample.evaluate(lastSample, params, timeGap, logBuffer);
						if (append) {
							log = logBuffer.toString();
							if (settings.isRecording()) {
								sample.setLabel(log);
							}
						}
						// A decision of 0.5 or more stores the sample; less only runs addSample's
						// gap check.
						addSample(sample, decision >= 0.5f);
					}
				}
			}
		} else {
			addSample(null, true);
		}
		// Notified on every call, whether or not a sample was added.
		int next = timeline.getNextSequence();
		timeline.notifyRange(next, next + 1);
	}

	public void finish(boolean steal) {
		// flush keeps only the newest sample; steal suppresses announcing the next sequence.
		flush();
		pending = false;
		if (!steal) {
			int nextSequence = timeline.getNextSequence();
			timeline.notifyChanged(nextSequence, nextSequence + 1, true);
		}
	}

	public boolean isPending() {
		return pending;
	}

	public void clear() {
		for (int i = 0; i < capacity; i++) {
			samples[i] = null;
		}
		writeIndex = readIndex = 0;
		// count becomes 0, and recomputeStats then zeroes the extremes and totals.
		count = writeIndex - readIndex & indexMask;
		recomputeStats();
	}

	// Returns at most the 16 newest samples, newest first; the argument is not used
	public Kinematics[] recentSamples(int maxCount) {
		int resultSize = count;
		if (16 <= resultSize) {
			resultSize = 16;
		}
		Kinematics[] result = new Kinematics[resultSize];
		for (int i = 0; i < result.length; i++) {
			Kinematics sample = samples[writeIndex - 1 - i & indexMask];
			result[i] = sample;
		}
		return result;
	}

	public int size() {
		return count;
	}

	public Kinematics sampleAt(int offset) {
		Kinematics sample = null;
		if (count > offset) {
			// Offset 0 is the newest and count - 1 the oldest; e.g. readIndex 510 and count 5 put
			// offset 0 in slot 2.
			sample = samples[count - 1 - offset + readIndex & indexMask];
		}
		return sample;
	}

	public void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public Kinematics lastSample() {
		Kinematics sample = null;
		if (writeIndex != readIndex) {
			sample = samples[writeIndex - 1 & indexMask];
		}
		return sample;
	}

	public Kinematics firstSample() {
		Kinematics sample = null;
		if (writeIndex != readIndex) {
			sample = samples[readIndex];
		}
		return sample;
	}

	public void flush() {
		int last = currentIndex;
		// Offset 0 hands off all but the newest sample.
		flushUpTo(last, last, 0, false);
	}

	public float getTotalDistance() {
		return (float) totalDistance;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public float getMaxAltitude() {
		return maxAltitude;
	}

	public float getMinAltitude() {
		return minAltitude;
	}

	public float getMaxValue() {
		return maxValue;
	}

	public float getMinValue() {
		return minValue;
	}

	public float getMinRate() {
		return minRate;
	}

	public float getMaxRate() {
		return maxRate;
	}

	public float getAverageSpeed() {
		// totalTime is in milliseconds, hence 1000 for a per-second figure, e.g. 500 over 100000
		// ms gives 5; totalTime 0 gives infinity or NaN rather than an exception.
		return (float) totalDistance * 1000f / totalTime;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public float getAverageRate() {
		// Time-weighted mean of loadFactor; NaN when both values are 0.
		return weightedRate / totalTime;
	}

	public String getLog() {
		return log;
	}
}
