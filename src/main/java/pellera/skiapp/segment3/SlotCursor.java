/*
 * Keeps a view over one stage of the timeline, or over the live recording when no stage is given.
 * When collecting, it also keeps a list of TrackSegment slots built from the stage body, plus an
 * active slot at the recording tip. The constructor builds the slots, then derives bounds,
 * aggregates and neighbour flags in resetState, then sets the label. After that, accepts is fed
 * each changed sequence range: it refreshes or drops the affected slots, appends a tip slot when
 * needed, recomputes state and calls the onChanged hook. The binary searches rely on slots being
 * ordered by serial and not overlapping, and accepts keeps that by removing overlapping followers.
 */
package pellera.skiapp.segment3;

import pellera.skiapp.AppSettings;
import pellera.skiapp.SkiApplication;
import pellera.skiapp.Stage;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.UnitFormatter;
import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.callback.PairPredicate;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.model.listener.PositionListener;
import pellera.skiapp.titles.android.AndroidMetaDataPostprocessor;

import java.util.Calendar;
import java.util.Vector;

/**
 * Serves as the PairPredicate for sequence ranges: accepts answers true only when the range
 * touched this view and its state was recomputed.
 */
public class SlotCursor implements PairPredicate {

	/**
	 * Options that applyOptions applies to each kept slot, both at construction and whenever
	 * accepts refreshes or adds a slot.
	 */
	private final boolean withCentroid;
	private final boolean withVertices;
	private final boolean withMarker;
	/**
	 * When false, segments stays null, so slotAt returns null, size returns 0 and both searches
	 * return -1.
	 */
	private final boolean collecting;

	/**
	 * hasCurrent and the three InRange flags are set together in resetState to whether
	 * currentIndex names an existing stage.
	 */
	private boolean hasCurrent;
	private boolean indexInRange;
	private boolean startInRange;
	private boolean endInRange;
	private boolean hasNext;
	private String label;
	/**
	 * Sequence bounds of the view: the first slot's start and last slot's end serials, or the
	 * stage's sequence range, or with neither, the next sequence and one past it.
	 */
	private int firstIndex;
	private int lastIndex;
	/**
	 * Time zone offset of the first slot or of the stage; like firstStart and lastEnd it is only
	 * assigned when slots or a current stage exist, otherwise it keeps its earlier value, 0 at
	 * first.
	 */
	private int slotMode;
	private long firstStart;
	private long lastEnd;
	/**
	 * Lowest and highest height plus summed distance over all slots, or the stage's min, max and
	 * total values.
	 */
	private float minLeft;
	private float maxRight;
	private float total;
	/**
	 * Index into the timeline's stages; equals the stage count when no stage is given and nothing
	 * is pending, so it can point one past the end.
	 */
	private int currentIndex;
	/**
	 * True when the previous stage ended no more than one day, 86,400,000 ms, before the current
	 * stage began.
	 */
	private boolean fitsInDay;
	private boolean hasNextSlot;
	/**
	 * Sequence begin of the next or previous stage, meaningful only while hasNextSlot or hasPrev
	 * is true.
	 */
	private int nextLength;
	private boolean hasPrev;
	private int prevLength;
	/**
	 * True when the view's range can still grow at its end because it follows the recording tip.
	 */
	private boolean openEnded;
	private final Stage stage;
    /**
     * Slots ordered by serial; null unless collecting.
     */
    private final Vector<TrackSegment> segments;
	private TrackBuffer buffer;
	private PositionListener listener;
	private StageTimeline timeline;
	private SlotFactory slotFactory;
	protected final UnitFormatter formatter;
	protected final AppSettings settings;
    /**
     * Handed to the SlotFactory so it can build slots with the application object.
     */
    private SkiApplication metaData;

    /**
     * Order matters: rebuildSlots fills segments and openEnded, resetState then reads the slots
     * for bounds and aggregates, and only then is the listener told about the item.
     */
    public SlotCursor(SkiApplication skiApplication,
                      Stage stage,
                      SlotFactory factory,
                      PositionListener listener,
                      boolean withCentroid,
                      boolean withVertices,
                      boolean withMarker,
                      boolean collecting) {
        this.metaData = skiApplication;
        this.timeline = skiApplication.getCache();
        this.buffer = skiApplication.getPipeline();
        this.formatter = skiApplication.getTrackStore();
        this.settings = skiApplication.getController();

        this.withCentroid = withCentroid;
        this.withVertices = withVertices;
        this.withMarker = withMarker;
        this.collecting = collecting;
        this.stage = stage;
        this.slotFactory = factory;
        this.listener = listener;

        segments = collecting? new Vector<>() : null;

        rebuildSlots();
        resetState();
        updateLabel();

        // Options are applied here, after rebuildSlots, so slots from the stage body and the tip
        // slot both receive them.
        if(collecting && (withCentroid || withVertices || withMarker)) {
            for(int i = 0; i < segments.size(); i++) {
                applyOptions(segments.elementAt(i));
            }
        }

        if(listener != null) {
            listener.onItemChanged(this);
        }
    }

    /**
     * Collects slots using default TrackSegment construction, with no listener and no per-slot
     * options.
     */
    public SlotCursor(SkiApplication skiApplication, Stage stage) {
        this(skiApplication, stage, null, null, false, false, false, true);
    }

    /**
     * Builds a cursor that keeps no slot list and only tracks bounds and neighbour flags.
     */
    public SlotCursor(SkiApplication skiApplication, Stage stage, boolean withroutes) {
        this(skiApplication, stage, null, null, false, false, false, false);
    }

    private void updateOpenEnded() {
		openEnded = false;
		Stage lastStage = timeline.getLastStage();
		// Precedence makes this stage == null OR (last stage AND pending), so a view without a
		// stage is open-ended even when nothing is pending.
		if(stage == null || (lastStage == stage) && buffer.isPending()) {
			openEnded = true;
		}		
	}

	/**
	 * Uses the title of the given stage, else of the pending last stage; with neither, the label
	 * is the current date formatted with the local zone offset.
	 */
	private void updateLabel() {
		String s;
		if(stage == null) {
            Stage lastStage = buffer.isPending() ? timeline.getLastStage() : null;
            if(lastStage == null) {
                Calendar calendar = Calendar.getInstance();
                // ZONE_OFFSET is the raw offset of the default zone and leaves out any daylight
                // saving shift.
                int utcOffset = calendar.get(Calendar.ZONE_OFFSET);
                long timestamp = System.currentTimeMillis();
                label = formatter.formatDate(timestamp, utcOffset);
                return;
            } else {
                s = AndroidMetaDataPostprocessor.getInstance().title(lastStage);
            }
        } else {
            s = AndroidMetaDataPostprocessor.getInstance().title(stage);
        }

        label = s;
	}

	/**
	 * Reloads slots from the stage body, or from the pending last stage when no stage is given,
	 * keeping only slots that report data. It then adds a tip slot when the view is open-ended and
	 * the body does not already end in a run segment.
	 */
	private void rebuildSlots() {
        if(segments != null) {
            segments.clear();
        }

		Stage currentStage = stage != null ? stage : (buffer.isPending()? timeline.getLastStage() : null);

		if(currentStage != null && collecting) {			
	  		SegmentTrack segmentTrack = currentStage.loadBody();
	  		int count = segmentTrack.size();
	  		for(int i = 0; i < count; i++) {
	  			TrackSegment slot;
	  			if(slotFactory != null) {
	  				slot = slotFactory.createSlotForDay(metaData, segmentTrack, i);
	  			} else {
	  				slot = new TrackSegment(timeline, buffer, settings, AndroidMetaDataPostprocessor.getInstance(), formatter, segmentTrack, i);
	  			}
	  			if(slot.hasData()) {
                    segments.add(slot);
	  			}
	  		}	  		
	  	} 
	  		
  		// Must run before the tip check below, which reads openEnded.
  		updateOpenEnded();
	  		
  		if(collecting) {
            boolean endWithRunningSegment = (segments.size() > 0) && segments.elementAt(segments.size()-1).isRunSegment();

            if (openEnded && !endWithRunningSegment && collecting) {
                // The tip slot starts at the timeline's next sequence, where new points are
                // appended.
                TrackSegment activeSlot = createSlot(timeline.getNextSequence());

                if (activeSlot.hasData()) {
                    segments.add(activeSlot);
                }
            }
        }
	}

	private void applyOptions(TrackSegment slot) {
		if(withCentroid) {
			slot.updateCentroid(buffer);
		}
		if(withVertices) {
			slot.updateKinematics(buffer);
		}
		if(withMarker) {
			slot.updateGeometry(buffer, settings);
		}
	}
	
	/**
	 * Uses the factory when one was given; otherwise builds a default TrackSegment starting at id.
	 */
	private TrackSegment createSlot(int id) {
		if(slotFactory != null) {
			return slotFactory.createSlot(metaData, id);
		} else {
			return new TrackSegment(timeline, buffer, settings, AndroidMetaDataPostprocessor.getInstance(), formatter, id);
		}
	}

	/**
	 * Recomputes the derived fields from the slots or the timeline; called at construction and
	 * whenever accepts reports a change.
	 */
	private void resetState() {
		hasNextSlot = false;
		hasPrev = false;
		fitsInDay = false;
		indexInRange = false;
		hasCurrent = false;
		startInRange = false;
		endInRange = false;
		// Defaults describe a one-long range at the tip: for example, next sequence 500 gives 500
		// to 501.
		firstIndex = timeline.getNextSequence();
		lastIndex = firstIndex + 1;
		total = 0f;
		minLeft = 0f;
		maxRight = 0f;
		currentIndex = 0;

		// derive indexes from stage
        if(stage == null) {
            if (buffer.isPending()) {
                // With a pending recording the last stage is the current one; otherwise the index
                // sits one past the last stage.
                currentIndex = timeline.getStageCount() - 1;
            } else {
                currentIndex = timeline.getStageCount();
            }
        } else {
            currentIndex = timeline.indexAt(stage.getSequenceBegin());
        }


		// next/prev indexes
		int next = currentIndex + 1;
		int prev = currentIndex - 1;
        
        boolean current = currentIndex >= 0 && currentIndex < timeline.getStageCount();

        // Slots take precedence over the stage record, so a collecting cursor reports the bounds
        // of what it holds, tip slot included.
        if(collecting && segments != null && segments.size() > 0) {
            TrackSegment firstSegment = segments.elementAt(0);
            TrackSegment firstSegment1 = segments.elementAt(segments.size()-1);
            firstIndex = firstSegment.getStartSerial();
            lastIndex = firstSegment1.getEndSerial();
            firstStart = firstSegment.getStartTime();
            lastEnd = firstSegment1.getEndTime();
            slotMode = firstSegment.getTimeZoneOffset();

            for(int i = 0; i < segments.size(); i++) {
                TrackSegment slot = segments.elementAt(i);
                if(i == 0) {
                    minLeft = slot.getMinHeight();
                    maxRight = slot.getMaxHeight();
                    total = slot.getTotalDistance();
                } else {
                    minLeft = (slot.getMinHeight() < minLeft) ? slot.getMinHeight() : minLeft;
                    maxRight = (slot.getMaxHeight() > maxRight) ? slot.getMaxHeight() : maxRight;
                    total += slot.getTotalDistance();
                }
            }
        } else if(current) {
			Stage stageAt = timeline.getStage(currentIndex);
			firstIndex = stageAt.getSequenceBegin();
			lastIndex = stageAt.getSequenceEnd();
			firstStart = stageAt.getTimeBegin();
			lastEnd = stageAt.getTimeEnd();
			slotMode = stageAt.getUtcOffset();
			minLeft = stageAt.getMinValue();
			maxRight = stageAt.getMaxValue();
			total = stageAt.getTotal();
		}

		hasCurrent = current;
		startInRange = current;
		endInRange = current;
		indexInRange = current;
		hasNext = false;
        // hasNext stays false unless the app is active.
        if(settings.isAppActive()) {
            hasNext = currentIndex < (timeline.getStageCount() - 1);
        }
		hasNextSlot = next >= 0 && next < timeline.getStageCount();
		if(hasNextSlot) {
			nextLength = timeline.getStage(next).getSequenceBegin();
		}
		hasPrev = prev >= 0 && prev < timeline.getStageCount();
		if(hasPrev) {
			prevLength = timeline.getStage(prev).getSequenceBegin();
		}
		if(hasPrev && current) {
			long beginDiff = timeline.getStage(currentIndex).getTimeBegin() - timeline.getStage(prev).getTimeEnd();
            // Example: previous stage ends 10:00 and the current one begins 09:00 the next day, a
            // gap of 82,800,000 ms, so true; a negative gap gives false.
            fitsInDay = (beginDiff >= 0) && (beginDiff <= 86400000);			
		}
	}

	/**
	 * Returns null for a negative id or when not collecting; an id at or past size makes
	 * Vector.elementAt throw.
	 */
	public final TrackSegment slotAt(int id) {
		TrackSegment slot = null;
		if(id >= 0) {
			if(collecting) {
				slot = segments.elementAt(id);
			}
		}
		return slot;
	}

	/**
	 * Takes a changed sequence range [s1, e1) and decides whether it touches this view; when
	 * collecting, it refreshes the slots that the range covers.
	 */
	@Override
	public final boolean accepts(int s1, int e1) {
		boolean rangeChanged = false;
		boolean slotsChanged = false;
		boolean hasrunSegment = false;
		
		// Refreshed first because the pending state may differ from the last call.
		updateOpenEnded();

		int s0 = stage != null ? stage.getSequenceBegin() : timeline.getNextSequence();
		int e0 = stage != null ? stage.getSequenceEnd() : timeline.getNextSequence();
        
		if(collecting) {
            int segmentLength = segments.size();
            if(segmentLength > 0) {
                s0 = segments.elementAt(0).getStartSerial();
                e0 = segments.elementAt(segmentLength - 1).getEndSerial();
            }
        }
        
        // An open-ended view reaches one past the next sequence, so changes at the recording tip
        // overlap it.
        if(openEnded) {
        	e0 = timeline.getNextSequence() + 1;
        }

        if(collecting) {
        	if(s0 < e1) {
        		if(e0 > s1) {
        			// Finds the first slot that starts at or after e1.
        			int rstart = 0;
		            int rend = segments.size();
		            while (rstart < rend) {
		                int mid = (rstart + rend) / 2;
		                TrackSegment slot = segments.elementAt(mid);
		                if (slot.getEndSerial() > s1 && slot.getStartSerial() >= e1) {
		                    rend = mid;
		                } else {
		                    rstart = mid + 1;
		                }
		            }

		            // step back to the last slot ending at or before s1
		            int idx = rstart - 1;
		            // Example: slots [0,10),[10,20),[20,30),[30,40) and range 15 to 25 give rstart
		            // 3; stepping back stops at index 0, and rend widens from 3 to 4, so all four
		            // slots are refreshed.
		            while (idx >= 0 && segments.elementAt(idx).getEndSerial() > s1) {
		                idx--;
		            }

		            if (idx > 0) {
		                rstart = idx;
		            } else {
		                rstart = 0;
		            }

		            // Includes one slot past the changed range, so a neighbour that a grown slot
		            // may now overlap is also refreshed.
		            if (rend < segments.size()) {
		            	rend = rend + 1;
		            }

		            for (int dayNum = rstart; dayNum < rend; dayNum++) {
		                TrackSegment slot = segments.elementAt(dayNum);
		                boolean changed = slot.refreshInRange(timeline, buffer, settings, AndroidMetaDataPostprocessor.getInstance(), formatter, s1, e1);

		                rangeChanged |= changed;
		                if (changed) {
		                    if (slot.hasData()) {
		                        applyOptions(slot);

		                        // Once a slot changed, followers in the window that overlap it are
		                        // removed; the scan stops at the first follower that does not
		                        // overlap.
		                        int di = dayNum + 1;
                                //remove following slots overlapping the slot itself
                                while (di < rend) {
                                    TrackSegment chk = segments.elementAt(di);
                                    if (chk.getStartSerial() < slot.getEndSerial() && chk.getEndSerial() > slot.getStartSerial()) {
                                        segments.removeElementAt(di);
                                        rend--;
                                        slotsChanged = true;
                                    } else {
                                        di = rend;
                                    }
                                }
		                    } else {
                                // A slot left without data is removed, and dayNum and rend step
                                // back so the slot that moved into this index is still visited.
                                segments.removeElementAt(dayNum);
		                        rend--;
		                        dayNum--;
		                        slotsChanged = true;
		                    }

		                    if (listener != null) {
		                        // Reported with the slot's start serial even when the slot was
		                        // just removed.
		                        listener.onIndexChanged(slot.getStartSerial());
		                    }
		                }
		            }        			
            	}

        		// Runs whenever s0 < e1, even if the changed range lies wholly past the view's
        		// end.
        		hasrunSegment = (segments.size() > 0) && segments.elementAt(segments.size() -1).isRunSegment();
                if(openEnded && !hasrunSegment) {
                    TrackSegment activeSlot = createSlot(timeline.getNextSequence());

                    if (activeSlot.hasData()) {
                        segments.add(activeSlot);
                        applyOptions(activeSlot);

                        if (listener != null) {
                            listener.onIndexChanged(activeSlot.getStartSerial());
                        }
                        slotsChanged = true;
                    }
                }
    		}
        } else {
            // Without slots, a change counts only when the two ranges overlap.
            rangeChanged = (s1 < e0) && (e1 > s0);
        }
       
        if(slotsChanged) {
            if (settings != null && collecting) {
                int count = segments.size();
                for (int dayNum = 0; dayNum < count; dayNum++) {
                    // Each slot receives the new slot count after slots were added or removed.
                    segments.elementAt(dayNum).updateMarker(count, settings);
                }
            }

            if (listener != null) {
                listener.onItemChanged(this);
            }
        }        
        // resetState runs before onChanged so the hook sees the new bounds and aggregates.
        if (rangeChanged || slotsChanged) {
            resetState();
        }

        if (rangeChanged || slotsChanged) {
            onChanged();
            return true;
        } else {
            return false;
        }

	}

	/**
	 * Hook for subclasses, called after accepts recomputes state or after onRangeChanged refreshes
	 * the label; empty here.
	 */
	protected void onChanged() {
		
	}
	
	/**
	 * Binary search returning the slot containing key, or, when key falls in a gap, the first slot
	 * after it (size if key is past all slots); -1 when not collecting. Ends are exclusive: with
	 * [0,10),[10,20),[30,40), key 10 gives 1 and key 25 gives 2.
	 */
	public final int findSlotEndingAfter(int key) {
		if(collecting) {
			int low = 0;
	        int high = segments.size();
	        while (low < high) {
	            int mid = (low + high) / 2;
	            int t = segments.elementAt(mid).getEndSerial();
	            if (t <= key) {
	                low = mid + 1;
	            }
	            else if (segments.elementAt(mid).getStartSerial() > key) {
	                high = mid;
	            }
	            else {
	                low = mid;
	                high = mid;
	            }
	        }
	        return high;
		}

		return -1;
	}

	/**
	 * When [s1, e1) overlaps [firstIndex, lastIndex), only the label is refreshed, not the bounds
	 * or the slots.
	 */
	public final void onRangeChanged(int s1, int e1) {
		boolean changed = (firstIndex < e1 && s1 < lastIndex);
		if(changed) {
			updateLabel();
			onChanged();
		}		
	}

	public final int size() {
		if(collecting) {
			return segments.size();
		}
		
		return 0;
	}

	/**
	 * Same search as findSlotEndingAfter, but returns -1 when key falls in a gap or outside all
	 * slots.
	 */
	public final int findSlotContaining(int key) {
		if(collecting) {
            int low = 0;
            int high = segments.size();
            while (low < high) {
                int mid = (low + high) / 2;
                int t = segments.elementAt(mid).getEndSerial();
                if (t <= key) {
                    low = mid + 1;
                }
                else if (segments.elementAt(mid).getStartSerial() > key) {
                    high = mid;
                }
                else {
                    return mid;
                }
            }
		}

		return -1;
	}

	/**
	 * Checks only the lower bound, so it also returns true when currentIndex equals the stage
	 * count.
	 */
	public final boolean isCurrentIndexValid() {
		return currentIndex >= 0;
	}
	
	public final boolean isNextSlotValid() {
		return hasNextSlot;
	}

	public final int getNextLength() {
		return nextLength;
	}
	
	public final boolean isPrevSlotValid() {
		return hasPrev;
	}

	public final int getPreviousLength() {
		return prevLength;
	}
	
	public final boolean isNextAvailable() {
		return hasNext;
	}

	public final boolean isFitsInDay() {
		return fitsInDay;
	}

	public final boolean isCurrentValid() {
		return hasCurrent;
	}

	public final boolean isIndexInRange() {
		return indexInRange;
	}

	public final boolean isStartInRange() {
		return startInRange;
	}

	public final boolean isEndInRange() {
		return endInRange;
	}

	public final int getFirstIndex() {
		return firstIndex;
	}

	public final int getLastIndex() {
		return lastIndex;
	}

	public final long getFirstStart() {
		return firstStart;
	}

	public final long getLastEnd() {
		return lastEnd;
	}
	
	public final int getSlotMode() {
		return slotMode;
	}
	
	public final long getDuration() {
		return lastEnd - firstStart;
	}
	
	public final float getMinLeft() {
		return minLeft;
	}
	
	public final float getMaxRight() {
		return maxRight;
	}

	public final float getTotal() {
		return total;
	}
	
	public final String getLabel() {
		return label;
	}
	
	public final int getCurrentIndex() {
		return currentIndex;
	}
}
