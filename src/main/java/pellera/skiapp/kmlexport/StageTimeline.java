/*
 * Keeps an ordered list of stages with no duplicate sequence-begin numbers, plus the next free
 * sequence number. reload rebuilds the list from the storage directories and renumbers invalid
 * stages after the valid ones. Merge, split, remove and append change the list in memory, queue
 * stale stages for file deletion and changed stages for saving, and notify the change and range
 * listeners. File work for those queues happens only when disposeStages is called.
 */
package pellera.skiapp.kmlexport;

import pellera.skiapp.Stage;
import pellera.skiapp.TrackBuffer;
import pellera.skiapp.callback.PairPredicate;
import pellera.skiapp.callback.TripleFilter;
import pellera.skiapp.track.segment.Segment;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment.StorageLocations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class StageTimeline {
    // ----------------=========== members ===========----------------
    private final StorageLocations storage;
    /**
     * When null, getDirectory falls back to the storage root directory.
     */
    private final File directory;
    /**
     * Sorted ascending by getSequenceBegin; insertStage rejects a second stage with the same
     * begin.
     */
    private final Vector<Stage> sortedStages = new Vector<Stage>();
    /**
     * Stages taken out of the timeline; their files are deleted by the next disposeStages call.
     */
    private final Vector<Stage> removedStages = new Vector<Stage>();
    /**
     * Not final because disposeStages replaces it with a fresh vector before saving.
     */
    private Vector<Stage> pendingStages = new Vector<Stage>();

    /**
     * Next free sequence number, advanced by reload, loadStages, appendStage and nextId.
     */
    private int nextSequence;
    private PairPredicate rangeListener;
    private TripleFilter changeListener;
    private TrackBuffer owner;

    // ----------------=========== constructors ===========----------------
    public StageTimeline(StorageLocations storageLocations) {
        storage = storageLocations;
        directory = null;
    }

    public StageTimeline(StorageLocations storageLocations, File dir) {
        storage = storageLocations;
        directory = dir;
    }

    // ----------------=========== methods ===========----------------

    private void loadStages(StorageLocations storageLocations, List<Stage> loadStages) {
        {
            // sort invalid stages by their time offsets
            Stage[] segment = loadStages.toArray(new Stage[loadStages.size()]);
            // Selection sort by begin time: begin times 30, 10 and 20 are reordered to 10, 20, 30,
            // so numbers are handed out in time order.
            for (int i = 0; i < segment.length; ++i) {
                int first = i;
                for (int j = i + 1; j < segment.length; ++j) {
                    if( segment[j].getTimeBegin() < segment[first].getTimeBegin() ) {
                        first = j;
                    }
                }
                if( first != i ) {
                    Stage tmp = segment[i];
                    segment[i] = segment[first];
                    segment[first] = tmp;
                }
            }
            // give them id numbers one after one
            for( Stage forSeg : segment ) {
                // The body is read before deleteFile, so the data survives the deletion and is
                // attached under new numbers starting at nextSequence. The return value of attach
                // plus one becomes the next start.
                SegmentTrack data = forSeg.loadBody();
                if( !forSeg.isSaved() ) {
                    forSeg.save(storageLocations);
                }
                forSeg.deleteFile(storageLocations);
                nextSequence = forSeg.attach(data, nextSequence) + 1;
            }
            // save them and add them
            for (Stage forSeg : segment) {
                forSeg.save(storageLocations);
                insertStage(forSeg);
            }
        }
    }

    /**
     * Binary search for the first stage whose begin is greater than the new one; the new stage
     * goes there. A stage with unsaved changes is also queued for saving. Returns the insert
     * position.
     */
    private int insertStage(Stage segment) {
        int sequenceBegin = segment.getSequenceBegin();
        int less = 0;
        int bigger = sortedStages.size();
        // Upper-bound search: with begins 0, 100 and 200, a new begin of 150 ends with less equal
        // to bigger equal to 2, so the stage is inserted between 100 and 200.
        while( bigger > less ) {
            int middle = (less + bigger) / 2;
            if( sortedStages.elementAt(middle).getSequenceBegin() > sequenceBegin ) {
                bigger = middle;
            }
            else {
                less = middle + 1;
            }
        }
        if( less > 0 ) {
            // After the loop, the element before position less is the last one with a begin not
            // greater than the new begin, so equality there means a duplicate.
            if( sortedStages.elementAt(less - 1).getSequenceBegin() == sequenceBegin ) {
                throw new IllegalStateException("stage with sequenceBegin=" + sequenceBegin + " already exists in sortedStages");
            }
        }
        sortedStages.insertElementAt(segment, bigger);
        if( !segment.isSaved() ) {
            pendingStages.add(segment);
        }
        return bigger;
    }

    public Stage getStage(int idx) {
        if( idx >= 0 && idx < sortedStages.size() ) {
            return sortedStages.elementAt(idx);
        }
        return null;
    }

    public Stage obtainStage(long timestamp) {
        Stage currentStage = getLastStage();
        // The last stage is reused only if its begin is not below nextSequence. For example, with
        // nextSequence 500 and a last stage beginning at 400, a new stage is created at 500.
        if( currentStage != null && currentStage.getSequenceBegin() < getNextSequence() ) {
            currentStage = null;
        }
        if( currentStage == null ) {
            currentStage = new Stage(storage, this, getNextSequence(), timestamp);
            insertStage(currentStage);
            notifyChanged(currentStage.getSequenceBegin(), currentStage.getSequenceEnd(), true);
        }
        return currentStage;
    }

    public Stage appendStage(Stage of) {
        // The offset of nextSequence from the source stage's begin is passed to the Stage
        // constructor; nextSequence 1200 with a source beginning at 1000 gives 200.
        int idx = nextSequence - of.getSequenceBegin();
        final Stage segment = new Stage(storage, this, of, idx);
        insertStage(segment);
        nextSequence = segment.getSequenceEnd();
        notifyChanged(segment.getSequenceBegin(), segment.getSequenceEnd(), true);
        return segment;
    }

    public File getDirectory() {
        if(directory != null ) {
            return directory;
        }
        return storage.rootDir();
    }

    public void mergeStages(int sequenceBegin, int sequenceEnd) {
        // Merging starts only if sequenceBegin lies inside a stage, and it takes in each later
        // stage whose begin is below sequenceEnd. With stages [0,100), [100,200) and [200,300),
        // merge(50,250) covers all three.
        int firstIdx = indexAt(sequenceBegin);
        if (firstIdx >= 0) {
            int lastIdx = firstIdx + 1;
            while (lastIdx < sortedStages.size() &&
                    sortedStages.get(lastIdx).getSequenceBegin() < sequenceEnd) {
                ++lastIdx;
            }
            final int count = lastIdx - firstIdx;
            // A single matching stage leaves everything unchanged.
            if (count > 1) {
                Stage[] oldStages = new Stage[count];
                for (int i = 0; i < count; ++i) {
                    oldStages[i] = sortedStages.get(i + firstIdx);
                }
                final Stage newStage = new Stage(oldStages);
                // Removes from the back, first at firstIdx+count-1 and then toward firstIdx+1, so
                // the remaining indices stay valid; the first slot is then overwritten with the
                // merged stage.
                for( int i=1; i<count; ++i ) {
                    sortedStages.remove(firstIdx + count - i);
                }
                sortedStages.set(firstIdx, newStage);
                // Every old stage, including the first, is detached and queued for file deletion.
                for( Stage oldStage : oldStages ) {
                    oldStage.detachListener();
                    removedStages.add(oldStage);
                }
                notifyChanged(newStage.getSequenceBegin(), newStage.getSequenceEnd(), true);
                notifyRange(newStage.getSequenceBegin(), newStage.getSequenceEnd());
            }
        }
    }

    public void notifyChanged(int begin, int end, boolean withDistance) {
        if(changeListener!=null) {
            changeListener.matches(begin, end, withDistance);
        }
    }

    public void setRangeListener(PairPredicate predicate) {
        rangeListener = predicate;
    }

    public void setChangeListener(TripleFilter changed) {
        changeListener = changed;
    }

    public void disposeStages(StorageLocations storageLocations) {
        for( Stage discarded : removedStages ) {
            discarded.deleteFile(storageLocations);
        }
        removedStages.clear();
        // The vector is swapped before saving, so stages queued while saving go into the new list.
        // Only stages that still have a listener are saved, so detached ones are skipped.
        if( pendingStages.size() > 0 ) {
            Vector<Stage> oldStages = pendingStages;
            pendingStages = new Vector<Stage>();
            for( Stage stage : oldStages ) {
                if( stage.hasListener() ) {
                    stage.save(storageLocations);
                }
            }
            oldStages.clear();
        }
    }

    public void setOwner(TrackBuffer trackBuffer) {
        owner = trackBuffer;
    }

    public Stage getLastStage() {
        int lastIndex = sortedStages.size() - 1;
        if( lastIndex >= 0 ) {
            return sortedStages.elementAt(lastIndex);
        }
        return null;
    }

    public void removeStage(int idx) {
        if( idx >= 0 && idx < sortedStages.size() ) {
            final boolean currentStage = idx == sortedStages.size() - 1;
            // Removing the newest stage while the owner buffer holds data first finishes that
            // buffer.
            if( currentStage && owner != null && owner.size() > 0 ) {
                owner.finish(true);
            }
            Stage stage = sortedStages.remove(idx);
            stage.detachListener();
            removedStages.add(stage);
            notifyChanged(stage.getSequenceBegin(), stage.getSequenceEnd(), true);
            notifyRange(stage.getSequenceBegin(), stage.getSequenceEnd());
        }
    }

    public void splitStage(int seqIdx, int breakAt) {
        int stageIdx = indexAt(seqIdx);
        if( stageIdx >= 0 ) {
            Stage splitted = sortedStages.get(stageIdx);
            // breakAt must lie strictly inside the stage; a split at either edge is ignored.
            if( splitted.getSequenceBegin() < breakAt && breakAt < splitted.getSequenceEnd() ) {
                Stage[] grown = splitted.split(breakAt);
                if( grown != null && grown.length > 1  ) {
                    // grown[0] takes the old slot and the other parts follow it in order, which
                    // keeps the list sorted.
                    sortedStages.set(stageIdx, grown[0]);
                    for (int i = 1; i < grown.length; ++i) {
                        sortedStages.insertElementAt(grown[i], stageIdx + i);
                    }
                    splitted.detachListener();
                    removedStages.add(splitted);
                    notifyChanged(splitted.getSequenceBegin(), splitted.getSequenceEnd(), true);
                    notifyRange(splitted.getSequenceBegin(), splitted.getSequenceEnd());
                }
            }
        }
    }

    public void clearRangeListener(PairPredicate pairPredicate) {
        if( rangeListener == pairPredicate ) {
            rangeListener = null;
        }
    }

    public void clearChangeListener(TripleFilter filter) {
        if( changeListener == filter ) {
            changeListener = null;
        }
    }

    public void addPendingStage(Stage stage) {
        pendingStages.add(stage);
    }

    /**
     * Returns the index of the stage whose [begin, end) contains the number, or else the insertion
     * position. With [0,100) and [100,200), 150 gives 1 (the loop exits by setting less and bigger
     * to 1), and 250 gives 2, which equals the size.
     */
    public int findIndex(int sequenceBegin) {
        int less = 0;
        int bigger = sortedStages.size();
        while( bigger > less ) {
            int middle = (less + bigger) / 2;
            Stage sub = sortedStages.elementAt(middle);
            if( sub.getSequenceBegin() > sequenceBegin ) {
                bigger = middle;
            }
            else if(sub.getSequenceEnd() > sequenceBegin ) {
                bigger = less = middle;
            }
            else {
                less = middle + 1;
            }
        }
        return bigger;
    }

    public void reload() {
        sortedStages.clear();
        removedStages.clear();
        pendingStages.clear();
        // get list of all files in the data folder
        File[] files = storage.listStageDirectories(getDirectory());
        // fill sortedStages and collect the invalid ones
        List<Stage> invalid = new ArrayList<Stage>();
        for( File segFile : files ) {
            Stage segment = new Stage(storage, this, segFile);
            if( segment.isValid() ) {
                insertStage(segment);
            }
            else {
                invalid.add(segment);
            }
        }
        // find next available stage id
        if( sortedStages.size() > 0 ) {
            Stage lastOk = sortedStages.elementAt(sortedStages.size() - 1);
            SegmentTrack lastData = lastOk.loadBody();
            nextSequence = lastOk.getSequenceEnd() + 1000;
            if (lastData != null) {
                nextSequence = lastData.lastEnd(nextSequence) + 1;
            }
        }
        else {
            nextSequence = 0;
        }
        // load all invalid stage data files and phase this data
        if( invalid.size() > 0 ) {
            // Runs after nextSequence is set, so invalid stages are numbered after every valid
            // stage.
            loadStages(storage, invalid);
        }
        // Reports the whole range from 0 to the new nextSequence, since every stage may have
        // changed.
        notifyChanged(0, nextSequence, true);
        notifyRange(0, nextSequence);
    }

    public void notifyRange(int begin, int end) {
        if( rangeListener != null ) {
            rangeListener.accepts(begin, end);
        }
    }

    public int nextId() {
        final int sequenceId = nextSequence;
        // The mask keeps the counter non-negative: after 0x7FFFFFFF the next value is 0.
        nextSequence = (sequenceId + 1) & 0x7FFFFFFF;
        return sequenceId;
    }

    public int indexAt(int seqIdx) {
        int idx = findIndex(seqIdx);
        if( idx < sortedStages.size() ) {
            Stage stage = sortedStages.elementAt(idx);
            // findIndex may return a neighbouring index for numbers that fall in a gap, so
            // containment in [begin, end) is checked again here.
            if( stage.getSequenceBegin() <= seqIdx && stage.getSequenceEnd() > seqIdx ) {
                return idx;
            }
        }
        return -1;
    }

    // ----------------=========== properties ===========----------------

    public int getNextSequence() {
        return nextSequence;
    }

    public Stage getStageAt(int seqIdx) {
        // A -1 from indexAt fails the bounds check in getStage, so the result is null.
        return getStage(indexAt(seqIdx));
    }

    public String dump() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getName() + ": sortedStages(" + sortedStages.size() + ") {\n");
        for( Stage stage : sortedStages ) {
            buffer.append("\t");
            buffer.append(stage.toString());
            buffer.append("\n");
        }
        buffer.append("}\n");
        return buffer.toString();
    }

    public Segment getSegment(int seqIdx) {
        Stage stage = getStageAt(seqIdx);
        if( stage != null ) {
            SegmentTrack data = stage.loadBody();
            if( data != null ) {
                // Returns null if the number is in no stage or the stage body cannot be loaded.
                return data.segmentContaining(seqIdx);
            }
        }
        return null;
    }

    public int getStageCount() {
        return sortedStages.size();
    }

    public SegmentTrack getStageDataAt(int seqIdx) {
        final Stage stage = getStageAt(seqIdx);
        return (stage!=null)? stage.loadBody() : null;
    }

    public long getStartTime() {
        // With no stages, the current time is used; getEndTime does the same.
        return (sortedStages.size() > 0)? sortedStages.get(0).getTimeBegin() : System.currentTimeMillis();
    }

    public long getEndTime() {
        return  (sortedStages.size() > 0)? sortedStages.get(sortedStages.size()-1).getTimeEnd() : System.currentTimeMillis();
    }
}
