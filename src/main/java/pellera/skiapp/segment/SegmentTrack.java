package pellera.skiapp.segment;

import pellera.skiapp.SkiPoint;
import pellera.skiapp.Stage;
import pellera.skiapp.io.BinaryReader;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.lite.R;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.views.map.osm.OsmMapTiles;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Keeps the track's segments sorted by logical start, mirrors them in an overlay and queues them
 * for writing. Segment files are written and deleted only through writePending.
 */
public class SegmentTrack {
	/** holds the segments */
	private final Vector<Segment> m_segments;
	/** segments to be deleted soon */
	private final Vector<Segment> m_deleted;
	/** segments to be saved soon */
	private Vector<Segment> m_pending;
	/** the map to work on */
	private final Stage m_map;
	/** the overlay showing the ski tracks */
	private final OsmMapTiles m_overlay;
	/** whether the track is already saved to disk */ 
	private boolean m_dirty;
	
	/** notifies the map of the first change after the track was written */
	private void notifyChanged() {
		// True means nothing has changed since the last writePending, so only the first change
		// after a write reaches the map. The flag stays false until writePending sets it again.
		if (m_dirty) {
			if (m_map != null) {
				m_map.setBody(this);
			}
			m_dirty = false;
		}
	}
	
	/** updates the overlay */
	private void updateOverlay(int index) {
		m_overlay.addSegment(this, index);
	}

	/** detaches a segment 
	 * @param index the index of the segment to detach
	 */
	private void detachSegment(int index) {
		Segment existing;
		// The overlay is updated while the segment still sits at index.
		m_overlay.removeSegment(this, index);
		
		existing = m_segments.elementAt(index);
		// This leaves a null slot; the caller must remove or replace it before indexFor or any
		// iteration runs.
		m_segments.setElementAt(null, index);
		
		existing.detachListener();
		// Queued here so that writePending deletes its file.
		m_deleted.add(existing);
		notifyChanged();
	}
	
	/** searches for a segment that contains the specified position. If not found
	 * returns the insertion position
	 * @param position the position to look for
	 * @return the index of the segment that contains the given position, or - if
	 * none contains: a position that indicates where the segment would have to be 
	 * inserted
	 */
	private int indexFor(int position) {
		// binary search
		int start, end, idx;
		start = 0;
		end = m_segments.size();
		// Requires the vector to be sorted by start with no null slots. A positive delta from the
		// start sends the search left, a non-positive delta from the end sends it right, and a hit
		// ends the loop. An empty track returns 0; a miss returns the insertion index, which may
		// equal size().
		while (end > start) {
			idx = (start + end) / 2;
			Segment s = m_segments.elementAt(idx);
			int ds = Segment.wrappedDelta(s.sequenceStart, position);
			int de = Segment.wrappedDelta(s.sequenceEnd, position);
			if (ds > 0) {
				end = idx;
			} else if (de <= 0) {
				start = idx + 1;
			} else {
				end = start = idx;
			}
		}
		
		return end; 
	}
	
	/**
	 * merges adjacent segments of the same type and short segments at the end of the track
	 */
	private void mergeSegments(TrackOptions options) {
		boolean changed;
		
		restart:
		do {
			// Only the last two segments are examined; each merge shrinks the vector, so the loop
			// ends.
			changed = true;
			while (changed) {
				changed = false;
				if (m_segments.size() >= 2) {
					int index = m_segments.size() - 2;
					Segment ns = m_segments.elementAt(index + 1);
					Segment s = m_segments.elementAt(index);
					if (ns.state == s.state && s.precedes(ns)) {
						// merge
						detachSegment(index + 1);
						detachSegment(index);
						Segment merged = new Segment(this, s, ns);
						m_segments.removeElementAt(index + 1);
						m_segments.setElementAt(merged, index);
						updateOverlay(index);
						changed = true;
					}
				}
				if (m_segments.size() >= 2) {
					// merge the second to last segment if it is short
					int index = m_segments.size() - 2;
					// MERGE_EMPTY is only ever set together with a direction flag, so mergeAt
					// always merges here.
					int pos = mergeFlags(index, true, options);
					if ((pos & MERGE_EMPTY) != 0) {
						if (mergeAt(pos, index)) {
							// restart at end
							continue restart;
						}
					}
				}
			}
			// exit loop
			return;
		} while(true);
	}
	
	/** creates an empty track
	 * @param map the map to work on
	 */
	public SegmentTrack(Stage map) {
		m_map = map;
		m_overlay = new OsmMapTiles(map);
		m_segments = new Vector<Segment>();
		m_deleted = new Vector<Segment>();
		m_pending = new Vector<Segment>();
		// An empty track has nothing to write until its first change.
		m_dirty = true;
	}
	
	/** creates a copy of the specified track with shifted logical positions
	 * @param map the map to work on
	 * @param other the track to copy
	 * @param offset the value to add to the logical positions of the copied segments
	 */
	public SegmentTrack(Stage map, SegmentTrack other, int offset) {
		m_map = map;
		m_overlay = new OsmMapTiles(map);
		m_segments = new Vector<Segment>();
		m_deleted = new Vector<Segment>();
		m_pending = new Vector<Segment>();
		// Null slots are skipped, and indexFor keeps the shifted copies sorted by start.
		for (Segment s: other.m_segments) {
			if (s != null) {
				Segment cp = new Segment(s, this, s.sequenceStart + offset,
						s.sequenceEnd + offset);
	  			int index = indexFor(cp.sequenceStart);
	  			m_segments.insertElementAt(cp, index);
	  			updateOverlay(index);
			}
		}
		
		// With m_dirty false, the next writePending saves every copied segment.
		m_pending.addAll(m_segments);
		m_dirty = false;
	}
	
	
	
	/** creates a copy of the segments of the specified track that overlap the given range
	 * @param other the track to copy
	 * @param posStart the start of the range
	 * @param posEnd the end of the range
	 * @param map the map to work on
	 */
	public SegmentTrack(SegmentTrack other, int posStart, int posEnd, Stage map) {
		m_map = map;
		m_overlay = new OsmMapTiles(map);
		m_segments = new Vector<Segment>();
		m_deleted = new Vector<Segment>();
		m_pending = new Vector<Segment>();
		
		// copy segments
		for (Segment s: other.m_segments) {
			// Half-open overlap test: the range 100..200 takes a segment spanning 150..250 but not
			// one starting at 200.
			if (posStart < s.sequenceEnd && posEnd > s.sequenceStart) {
				m_segments.add(new Segment(s, this));
				updateOverlay(m_segments.size() - 1);
			}
		}
		
		m_pending.addAll(m_segments);
		m_dirty = false;
	}
	
	/** creates a track containing copies of the segments of all specified tracks
	 * @param others the tracks to copy
	 * @param map the map to work on
	 */
	public SegmentTrack(SegmentTrack[] others, Stage map) {
		m_map = map;
		m_overlay = new OsmMapTiles(map);
		m_segments = new Vector<Segment>();
		m_deleted = new Vector<Segment>();
		m_pending = new Vector<Segment>();
		
		// copy segments
		for (SegmentTrack other: others) {
			// Segments are appended in the order of the tracks and their lists, without sorting.
			for (Segment s: other.m_segments) {
				m_segments.add(new Segment(s, this));
				updateOverlay(m_segments.size() - 1);
			}
		}
		
		m_pending.addAll(m_segments);
		m_dirty = false;
	}
	
	/** returns the appropriate symbol for the given accuracy
	 * @param accuracy the accuracy value
	 * @return the icon to use
	 */
	public static int iconForAccuracy(float accuracy) {
		// For example, 0.6 gives gps_3 and 0.01 gives gps_0.
		if (accuracy >= 0.8F) {
			return R.drawable.gps_4;
		} else if (accuracy >= 0.5F) {
			return R.drawable.gps_3;
		} else if (accuracy >= 0.3F) {
			return R.drawable.gps_2;
		} else if (accuracy >= 0.02F) {
			return R.drawable.gps_1;
		} else {
			return R.drawable.gps_0;
		}
	}
	
	/** updates a segment and refreshes its display
	 * @param index the index of the segment to modify
	 * @param sequenceStart the new value to set on the segment
	 */
	public void setSegmentStart(int index, int sequenceStart) {
		int start, end;
		if (index >= 0 && index < m_segments.size()) {
			// The segment is removed and re-added so the overlay shows it after the change.
			m_overlay.removeSegment(this, index);
			Segment segment = m_segments.elementAt(index);
			segment.setState(sequenceStart);
			m_overlay.addSegment(this, index);
			start = segment.sequenceStart;
			end = segment.sequenceEnd;
			updateMapRange(start, end);
		}
	}
	
	/** removes a segment and updates the map
	 * @param index the index of the segment to remove
	 */
	public void removeSegment(int index) {
		if (index >= 0 && index < m_segments.size()) {
			int start = m_segments.elementAt(index).sequenceStart;
			// Read before removal; listeners get the range from the removed start to the map end.
			int end = m_map.getSequenceEnd();
			detachSegment(index);
			// Fills the null slot that detachSegment left.
			m_segments.removeElementAt(index);
			m_map.update(this);
			updateMapRange(start, end);
		}
	}
	
	public void updateMapRange(int fromSequence, int toSequence) {
		StageTimeline timeline = m_map.getListener();
		if (timeline != null) {
			timeline.notifyRange(fromSequence, toSequence);
		}
	}
	
	/** merges the specified segment with its neighbours and refreshes the display
	 * @param index the index of the segment
	 */
	public void mergeAndRefresh(int index, TrackOptions options) {
		Segment s = m_segments.elementAt(index);
		int pos = mergeFlags(index, true, options);
		if (mergeAt(pos, index)) {
			// s is the segment before merging; its start still lies inside the merged one, which
			// updateMapSelection then locates.
			int start = s.sequenceStart;
			mergeSegments(options);
			// refresh display
			m_map.update(this);
			updateMapSelection(start, true);
		}
	}
	
	/** notifies the listener about the range of the segment containing the given position
	 * @param position the logical position
	 * @param extend <code>true</code> to extend the range up to the end of the map
	 */
	void updateMapSelection(int position, boolean extend) {
		Segment s = segmentContaining(position);
		StageTimeline timeline = m_map.getListener();
		if (timeline != null && s != null) {
			timeline.notifyRange(s.sequenceStart, extend ? m_map.getSequenceEnd() : s.sequenceEnd);
		}
	}

	public void addPending(Segment segment) {
		m_pending.add(segment);
		notifyChanged();
	}
	
	/** adds a new segment
	 */
	public void append(Segment segment, boolean merge, TrackOptions options) {
		Segment existing;
		Segment merged;
		int start;
		int index;
		
		start = segment.sequenceStart;
		// With merge, the incoming segment is folded into the last one and never enters the vector
		// or m_deleted on its own. Without merge, it is added at the end without checking order.
		if (merge && m_segments.size() > 0) {
			segment.detachListener();
			
			index = m_segments.size() - 1;
			existing = m_segments.elementAt(index);
			detachSegment(index);
			merged = new Segment(this, existing, segment);
			m_segments.setElementAt(merged, index);
			updateOverlay(index);
		} else {
			m_segments.add(segment);
			updateOverlay(m_segments.size() - 1);
		}
		
		mergeSegments(options);
		m_map.update(this);
		updateMapSelection(start, false);
	}
	
	/** adds all segments from a given directory
	 * @param dir the directory to read from 
	 */
	public void load(File dir) {
		Segment segment;
		int foundSequence;
		FileInputStream fis;
		BinaryReader reader;
		File file;
		
		m_segments.clear();
		m_deleted.clear();
		m_pending.clear();
		// A loaded track counts as written, so nothing is saved until a change.
		m_dirty = true;
		// Files that fail to read are skipped silently; indexFor sorts the rest regardless of
		// listing order.
		for (String name: dir.list()) {
			if (!name.endsWith(".seg")) {
				continue;
			}
			file = new File(dir, name);
			if (file.exists()) {
				segment = null;
				fis = null;
				try {
					fis = new FileInputStream(file);
					reader = new BinaryReader(fis);
					segment = new Segment(this, reader);
					reader.close();
					fis.close();
				} catch (Exception ex) {
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}
			  if (segment != null) {
					// add to list
					foundSequence = indexFor(segment.sequenceStart);
					m_segments.insertElementAt(segment, foundSequence);
					updateOverlay(foundSequence);
			  }
			}
		}
		
		// ensure map is updated (also for when no segments where found)
		m_map.update(this);
	}
	
	/** deletes the files of removed segments and writes the pending segments
	 * @param dir the directory to write to 
	 */
	public void writePending(File dir, StorageLocations storage) {
		Vector<Segment> previous;
		// Runs only after notifyChanged has reported a change since the last write.
		if (!m_dirty) {
			m_dirty = true;
			// remove unneeded files
			for (Segment segment: m_deleted) {
				segment.deleteFile(dir, storage);
			}
			m_deleted.clear();
			
			// write pending ones
		  if (m_pending.size() > 0) {
		  	// create copy of the segments pending and install a new queue
		  	previous = m_pending;
		  	// A fresh queue is installed before saving, so segments added during the loop wait for
		  	// the next call.
		  	m_pending = new Vector<Segment>();
		  	
		  	// overwrite existing segments
		  	for (Segment segment: previous) {
		  		// Segments without a listener were detached and are not written.
		  		if (segment.hasListener()) {
		  			segment.save(dir, storage);
		  		}
		  	}
		  	
		  	previous.clear();
		  }
		}
	}
	
	/** saves the segments to the specified file 
	 * @param name the name of the file to write to
	 * @return the number of bytes written
	 */
	public int saveTo(String name) throws IOException {
	  FileOutputStream fos;
	  DataOutputStream dos;
	  int size;
	  File file;
		Vector<SkiPoint> points;
		
		file = new File(name);
	  
		// collect the points
    points = new Vector<SkiPoint>(); 
    for (int i = 0; i < m_segments.size(); i++) {
    	m_segments.elementAt(i).addWaypoints(points);
    }
    
    // now save it
    fos = new FileOutputStream(file);
    try {
    dos = new DataOutputStream(fos);
    // Format: a 4-byte point count, then each point, covering all segments in list order.
    dos.writeInt(points.size()); // number of points
    for (int i = 0; i < points.size(); i++) {
    	points.elementAt(i).write(dos);
    }
    // Bytes written through dos, including the 4-byte count.
    size = dos.size();
    dos.flush();
    dos.close();
    } finally {
    fos.close();
    }
    
    return size;
	}
	
	/** retrieves the number of segments
	 * @return the number of segments
	 */
	public int size() {
		return m_segments.size();
	}
	
	/** retrieves the logical start position of the first segment
	 * @param defaultStart the position to return when no segment exists
	 * @return the start position 
	 */
	public int firstStart(int defaultStart) {
		// Relies on the list being sorted by start.
		return m_segments.size() > 0 ? m_segments.elementAt(0).sequenceStart : defaultStart;
	}
	
	/** retrieves the time of the very first segment's start
	 * @param defaultStart the start time to return when no segment exists
	 * @return the start time or the specified default value 
	 */
	public long startTime(long defaultStart) {
		return m_segments.size() > 0 ? m_segments.elementAt(0).startTime : defaultStart;
	}
	
	/** retrieves the logical end position of the last segment
	 * @param defaultEnd the position to return when no segment exists
	 * @return the end position 
	 */
	public int lastEnd(int defaultEnd) {
		return m_segments.size() > 0 ? m_segments.lastElement().sequenceEnd : defaultEnd;
	}
	
	/** retrieves the time of the very end of the last segment
	 * @param defaultEnd the time to return when no segment exists
	 * @return the end time or the specified default value 
	 */
	public long endTime(long defaultEnd) {
		return m_segments.size() > 0 ? m_segments.lastElement().getEndTime() : defaultEnd;
	}
	
	/** retrieves the last segment in this track
	 * @return the last segment or {@code null} if no segment is set
	 */
	public Segment lastSegment() {
		int pos = m_segments.size();
		return pos > 0 ? m_segments.elementAt(pos - 1) : null;
	}
	
	/** retrieves the map of this track
	 * @return the map
	 */
	public Stage getMap() {
		return m_map;
	}
	
	/** orders all segments by their end time and assigns them consecutive
	 * logical positions
	 * @param firstId the position to use for the first segment 
	 * @return the next position to be used for consecutive segments
	 */
	public int renumber(int firstId) {
	  long tmpTime;
	  int tmpIndex, i, j;
	  Segment[] ordered;
	  ordered = m_segments.toArray(new Segment[m_segments.size()]); 
		
		// order segments by endTime
		for (i = 0; i < ordered.length; i++) {
			tmpIndex = i;
			for (j = i + 1; j < ordered.length; j++) {
				if (ordered[j].getEndTime() < ordered[tmpIndex].getEndTime()) {
					tmpIndex = j;
				}
			}
			if (tmpIndex != i) {
				Segment tmp = ordered[i];
				ordered[i] = ordered[tmpIndex];
				ordered[tmpIndex] = tmp;
			}
		}
		
		m_segments.clear();
		m_deleted.clear();
		// Old segments are not queued for deletion here.
		m_pending.clear();
		m_dirty = true;
		if (ordered.length > 0) {
			tmpTime = ordered[0].sequenceStart;
			for (i = 0; i < ordered.length; i++) {
				// leave a gap where the segments were not contiguous
				if (ordered[i].sequenceStart != tmpTime) {
					firstId++;
				}
				tmpTime = ordered[i].sequenceEnd;
				
				Segment s = new Segment(ordered[i], firstId);
				firstId = s.sequenceEnd;
				m_segments.add(s);
			}
		}
		
		// now write into map
		m_pending.addAll(m_segments);
		// Every renumbered segment is pending, and m_dirty false makes the next writePending save
		// them all.
		m_dirty = false;
		
		// One past the last segment's end, or firstId + 1 when the track is empty.
		return firstId + 1;
	}

	/** check whether the segment can be merged with the segment before, the
	 * segment after, or both
	 * @return flags made up from the MERGE flags
	 */
	public static final int MERGE_STATE_BEFORE = 1, MERGE_STATE_AFTER = 2, MERGE_EMPTY = 4;
	/**
	 * A difference of -100 marks a missing or non-adjacent neighbour. Of two candidates, the
	 * smaller non-negative state difference wins; with only negative differences, the one closer
	 * to zero wins; equal differences keep both flags. An out-of-range index yields 0.
	 */
	public int mergeFlags(int segIndex, boolean deleteAllowed, TrackOptions options) {
		int state;
		int beforeState, afterState; 
		Segment before, at, after;
			
		// add delete flags on segments, plus extend flags on empties
		before = segIndex > 0 && segIndex < m_segments.size() ? m_segments.elementAt(segIndex - 1) : null;
		at = segIndex >= 0 && segIndex < m_segments.size() ? m_segments.elementAt(segIndex) : null;
		after = segIndex >= 0 && segIndex + 1 < m_segments.size() ? m_segments.elementAt(segIndex + 1) : null;
	
		beforeState = before != null ? before.state - at.state : -100;
		if (before != null && !before.precedes(at)) {
			beforeState = -100;
		}
		afterState = after != null ? after.state - at.state : -100;
		if (after != null && !at.precedes(after)) {
			afterState = -100;
		}
		
		state = 0;
		if (beforeState != -100) {
			state |= MERGE_STATE_BEFORE; 
		}
		if (afterState != -100) {
			state |= MERGE_STATE_AFTER; 
		}
		
		// After this block, beforeState holds the difference of the chosen neighbour.
		if (beforeState >= 0) {
			if (afterState >= 0) {
				if (beforeState > afterState) {
					state &= ~MERGE_STATE_BEFORE;
					beforeState = afterState;
				} else if (beforeState < afterState) {
					state &= ~MERGE_STATE_AFTER;
				}
			} else { // afterState < 0
				// disable afterState
				state &= ~MERGE_STATE_AFTER;
			}
		} else { // beforeState < 0
			if (afterState >= 0) {
				state &= ~MERGE_STATE_BEFORE;
				beforeState = afterState;
			} else {
				if (beforeState > afterState) {
					state &= ~MERGE_STATE_AFTER;
				} else if (beforeState < afterState) {
					state &= ~MERGE_STATE_BEFORE;
					beforeState = afterState;
				}
			}
		}
		
		// short segments get the empty flag
		if ((state != 0) && (at.duration < (beforeState >= 0 ? 45 : 20) * 1000)) {
		  state |= MERGE_EMPTY; 
		}
		
		return state;
	}
	
	/** sums up the length of all segments
	 * @return the total length
	 */
	public float totalLength() {
		float length = 0;
		for (int i = 0; i < m_segments.size(); i++) {
			length += m_segments.elementAt(i).length;
		}
		return length;
	}
	
	/** retrieves the lowest minimum height of all segments
	 * @param min the value to return when no segment exists
	 * @return the minimum height
	 */
	public float minAltitude(float min) {
		for (int i = 0; i < m_segments.size(); i++) {
			final float h = m_segments.elementAt(i).minHeight;
			// The argument is returned only when the track is empty; otherwise the first segment
			// replaces it.
			if (i == 0 || h < min) {
				min = h;
			}
		}
		return  min;
	}
	
	/** retrieves the highest maximum height of all segments
	 * @param max the value to return when no segment exists
	 * @return the maximum height
	 */
	public float maxSpeed(float max) {
		for (int i = 0; i < m_segments.size(); i++) {
			// Returns the highest maxHeight; the argument only counts when the track is empty.
			final float h = m_segments.elementAt(i).maxHeight;
			if (i == 0 || h > max) {
				max = h;
			}
		}
		return  max;
	}
	
	/** retrieves the segment at the given index
	 * @param segIndex the index of the segment
	 * @return the segment or <code>null</code> if the index is out of range
	 */
	public Segment segmentAt(int segIndex) {
		if (segIndex >= 0 && segIndex < m_segments.size()) {
			return m_segments.elementAt(segIndex);
		} else {
			return null;
		}
	}
	
	/** merges segment with neighbour. If an empty segment it extends the preceding
	 * if not empty. Otherwise it deletes the segment and merges both neighbours.
	 * @param pos result from {@link #mergeFlags(int, boolean, TrackOptions)}
	 * @param segIndex the index if the segment to merge
	 * @return <code>true</code> if segment was modified and screen should be 
	 * refreshed, otherwise <code>false</code> if no changes where applied
	 */
	private boolean mergeAt(int pos, int segIndex) {
		Segment prev, s, next;
		boolean haveBefore, haveAfter, changed;
		
		changed = false;
		
		haveBefore = (pos & MERGE_STATE_BEFORE) != 0; 
		haveAfter = (pos & MERGE_STATE_AFTER) != 0;
		if (haveBefore) {
			if (haveAfter) {
				// merge before and after, kills both before and after
				prev = m_segments.elementAt(segIndex - 1);
				s = m_segments.elementAt(segIndex);
				next = m_segments.elementAt(segIndex + 1);
				// The inner segment is built without a track.
				s = new Segment(this, new Segment(null, prev, s), next);
				detachSegment(segIndex + 1);
				detachSegment(segIndex);
				detachSegment(segIndex - 1);
				// The highest index is removed first so the lower indices stay valid; prev's slot
				// receives the result.
				m_segments.removeElementAt(segIndex + 1);
				m_segments.removeElementAt(segIndex - 0);
				m_segments.setElementAt(s, segIndex - 1);
				updateOverlay(segIndex - 1);
			} else {
				// kills us
				prev = m_segments.elementAt(segIndex - 1);
				next = m_segments.elementAt(segIndex);
				s = new Segment(this, prev, next);
				detachSegment(segIndex);
				detachSegment(segIndex - 1);
				m_segments.removeElementAt(segIndex - 0);
				m_segments.setElementAt(s, segIndex - 1);
				updateOverlay(segIndex - 1);
			}
			changed = true;
		} else if (haveAfter) {
			// kills after
			s = m_segments.elementAt(segIndex);
			next = m_segments.elementAt(segIndex + 1);
			s = new Segment(this, s, next);
			detachSegment(segIndex + 1);
			detachSegment(segIndex);
			m_segments.removeElementAt(segIndex + 1);
			m_segments.setElementAt(s, segIndex);
			updateOverlay(segIndex);
			changed = true;
		}
		
		return (changed);
	}

	/** returns the index of the segment that includes the global index
	 * @param position the logical position of the segment to search
	 * @return the index of the found segment or <code>-1</code> if not found
	 */
	public int indexContaining(int position) {
		int idx = indexFor(position);
		if (idx < m_segments.size()) {
			Segment s = m_segments.elementAt(idx);
			// Plain comparison with the start inclusive and the end exclusive; the index from
			// indexFor may equal size().
			if (s.sequenceStart <= position && s.sequenceEnd > position) {
				return idx;
			}
		}
		return -1;
	}
	
	/** returns the segment that includes the global index
	 * @param position the logical position of the segment to search
	 * @return the found segment or <code>null</code> if not found
	 */
	public Segment segmentContaining(int position) {
		return segmentAt(indexContaining(position));
	}

	/** retrieves the base overlay
	 * @return the overlay
	 */
	public OsmMapTiles getOverlay() {
		return m_overlay;
	}
}
