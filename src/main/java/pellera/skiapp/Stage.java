/*
 * Summarises a run of segment sequence numbers, from sequenceBegin to one before sequenceEnd, with
 * time span, minimum altitude, maximum speed, total length, name and note, and owns the
 * SegmentTrack body for that run. The body is held through a SoftReference, plus a strong field
 * while changes are unsaved, so the collector can drop a saved body and loadBody can reread it
 * from file. detached means nothing is pending: attachBody clears it and registers the stage once
 * with the StageTimeline. save writes the header file, releases the strong reference and writes
 * the body's pending data.
 */
package pellera.skiapp;

import pellera.skiapp.kmlexport.StageTimeline;
import pellera.skiapp.segment.SegmentTrack;
import pellera.skiapp.segment.StorageLocations;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Calendar;

public class Stage {
    private final StorageLocations storage;
    private int sequenceBegin;
    private long timeBegin;
    private long timeEnd;
    private String name;
    private String note;
    private int sequenceEnd;
    private int utcOffset;
    private float minValue;
    private float maxValue;
    private float total;
    private boolean detached;
    /**
     * The collector may clear this at any time unless body also holds the object, which it does
     * from attachBody or attach until save.
     */
    private java.lang.ref.SoftReference<SegmentTrack> bodyRef;
    private StageTimeline listener;
    private File file;
    private SegmentTrack body;

    public Stage(StorageLocations storage, StageTimeline timeline, int sequenceIndex, long timestamp) {
        this.detached = true;
        this.listener = timeline;
        this.storage = storage;
        // ZONE_OFFSET is the raw offset of the default time zone in milliseconds, without daylight
        // saving time.
        this.utcOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
        this.sequenceBegin = sequenceIndex;
        // A new stage covers one sequence number, so its end is one past its begin.
        this.sequenceEnd = sequenceIndex + 1;
        this.timeBegin = timestamp;
        this.timeEnd = timestamp;
        SegmentTrack segTrack = new SegmentTrack(this);
        this.setBodyRef(segTrack);
        this.setName((String) null);
        this.setNote((String) null);
        // Registers the new stage as pending, since its body has not been saved.
        this.attachBody(segTrack);
    }

    public Stage(StorageLocations storage, StageTimeline timeline, Stage copyFrom, int segmentIndexOffset) {
        this.detached = true;
        this.listener = timeline;
        this.storage = storage;
        this.utcOffset = copyFrom.utcOffset;
        this.sequenceBegin = copyFrom.sequenceBegin + segmentIndexOffset;
        this.sequenceEnd = copyFrom.sequenceEnd + segmentIndexOffset;
        this.timeBegin = copyFrom.timeBegin;
        this.timeEnd = copyFrom.timeEnd;
        this.minValue = copyFrom.minValue;
        this.maxValue = copyFrom.maxValue;
        this.total = copyFrom.total;
        // copyFrom.loadBody() may reread the source body from its file if the collector has
        // cleared it.
        SegmentTrack segTrack = new SegmentTrack(this, copyFrom.loadBody(), segmentIndexOffset);
        this.setBodyRef(segTrack);
        this.setName(copyFrom.name);
        this.setNote(copyFrom.note);
        this.attachBody(segTrack);
    }

    /**
     * Reads only the header. The body is loaded later through loadBody. A missing or unreadable
     * file leaves default field values, an empty note and nothing pending.
     */
    public Stage(StorageLocations storage, StageTimeline timeline, File segmentFile) {
        this.detached = true;
        this.storage = storage;
        this.listener = timeline;
        this.file = segmentFile;
        this.setNote((String) null);
        File mFile = this.storage.stageHeaderFile(file);
        if (mFile.isFile() && mFile.exists()) {
            this.detached = true;
            DataInputStream dis = null;

            // Any failure is swallowed. Fields read before it keep their values, the rest stay at
            // defaults, and detached stays true, so the stage is not registered as pending.
            try {
                FileInputStream fis = new FileInputStream(mFile);
                dis = new DataInputStream(fis);
                // Header layout: int version 2, int flags 0 and int size 40, then two ints, two
                // longs, one int and three floats, which makes 4+4+8+8+4+12 = 40 bytes, followed
                // by string blocks tagged 1 for the name and 2 for the note.
                int version = dis.readInt();
                int flags;
                if (version != 2) {
                    if (version == 1)
                        throw new IOException("Binary version " + version + " not supported any more.");
                    else
                        throw new IOException("Binary version " + version + " unknown.");
                }

                flags = dis.readInt();
                int headerSize = dis.readInt();
                if (flags != 0 || headerSize != 40)
                    throw new IOException("header block invalid\n");

                this.sequenceBegin = dis.readInt();
                this.sequenceEnd = dis.readInt();
                this.timeBegin = dis.readLong();
                this.timeEnd = dis.readLong();
                this.utcOffset = dis.readInt();
                this.minValue = dis.readFloat();
                this.maxValue = dis.readFloat();
                this.total = dis.readFloat();
                this.name = TrackBuffer.readStringBlock(1, dis);
                this.setNote(TrackBuffer.readStringBlock(2, dis));
            } catch (Exception ex) {
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException ex) {
                    }
                }

            }

        }
    }

    /**
     * Copies tbCopy's summary, then refresh recomputes it from the sub-body cut from tbCopy's body
     * between startIndex and endIndex; the name is cleared and the note kept.
     */
    private Stage(Stage tbCopy, int startIndex, int endIndex) {
        this.detached = true;
        this.listener = tbCopy.listener;
        this.storage = tbCopy.storage;
        this.utcOffset = tbCopy.utcOffset;
        this.sequenceBegin = startIndex;
        this.sequenceEnd = endIndex;
        this.timeBegin = tbCopy.getTimeBegin();
        this.timeEnd = tbCopy.getTimeEnd();
        this.minValue = tbCopy.getMinValue();
        this.maxValue = tbCopy.getMaxValue();
        this.total = tbCopy.getTotal();
        this.setName((String) null);
        this.setNote(tbCopy.getNote());
        SegmentTrack segTrack = new SegmentTrack(tbCopy.loadBody(), startIndex, endIndex, this);
        this.setBodyRef(segTrack);
        this.refresh(segTrack);
        this.attachBody(segTrack);
    }

    /**
     * segments must be non-empty and in sequence order, because the first supplies the begin and
     * start time and the last supplies the end and end time.
     */
    public Stage(Stage[] segments) {
        this.detached = true;
        this.listener = segments[0].listener;
        this.storage = segments[0].storage;
        this.utcOffset = segments[0].utcOffset;
        this.sequenceBegin = segments[0].getSequenceBegin();
        this.sequenceEnd = segments[segments.length - 1].getSequenceEnd();
        this.timeBegin = segments[0].getTimeBegin();
        this.timeEnd = segments[segments.length - 1].getTimeEnd();
        this.minValue = segments[0].getMinValue();
        this.maxValue = segments[0].getMaxValue();
        this.total = segments[0].getTotal();

        for (int i = 1; i < segments.length; ++i) {
            this.minValue = Math.min(this.minValue, segments[i].getMinValue());
            this.maxValue = Math.max(this.maxValue, segments[i].getMaxValue());
            this.total += segments[i].getTotal();
        }

        StringBuffer mergedNote = new StringBuffer();

        // Non-empty notes are joined with newlines, so notes "a", "" and "b" give "a\nb"; setNote
        // guarantees that no note is null.
        for (int i = 0; i < segments.length; ++i) {
            if (segments[i].note.length() > 0) {
                if (mergedNote.length() > 0)
                    mergedNote.append("\n");

                mergedNote.append(segments[i].note);
            }
        }

        this.setName(segments[0].name);
        this.setNote(mergedNote.toString());
        SegmentTrack[] subStages = new SegmentTrack[segments.length];

        for (int i = 0; i < segments.length; ++i)
            subStages[i] = segments[i].loadBody();

        SegmentTrack mergedBody = new SegmentTrack(subStages, this);
        this.setBodyRef(mergedBody);
        // refresh recomputes the summary from the merged body, passing the values gathered above
        // into the body's queries; total is replaced by the body's total length.
        this.refresh(mergedBody);
        this.attachBody(mergedBody);
    }

    /**
     * Stores an empty name as null, while setNote below stores null as an empty string, so note is
     * never null.
     */
    private void setName(String name) {
        this.name = name != null && name.length() == 0 ? null : name;
    }

    private void setBodyRef(SegmentTrack body) {
        this.bodyRef = new SoftReference<>(body);
    }

    private void setNote(String note) {
        this.note = note == null ? "" : note;
    }

    /**
     * Marks the stage pending and adds it to the listener's pending list only on the change from
     * saved, so repeated edits register it once. A non-null body must be the object the soft
     * reference still holds, otherwise IllegalArgumentException is thrown; the body is then pinned
     * in body until save. A null body only marks the stage pending, as rename and updateNote use
     * it.
     */
    private void attachBody(SegmentTrack revent) {
        if (this.detached) {
            this.detached = false;
            if (this.listener != null)
                this.listener.addPendingStage(this);
        }

        if (revent != null) {
            if (this.currentBody() != revent)
                throw new IllegalArgumentException("passed stageBody is not same as the soft body reference");
            else
                this.body = revent;
        }
    }

    private SegmentTrack currentBody() {
        return this.bodyRef != null ? this.bodyRef.get() : null;
    }

    /**
     * Adopts stageBody, renumbers it from startSequence and returns sequenceEnd + 1 as the next
     * start; unlike attachBody, it clears detached without telling the listener.
     */
    public int attach(SegmentTrack stageBody, int startSequence) {
        this.sequenceBegin = startSequence;
        this.sequenceEnd = stageBody.renumber(startSequence);
        this.setBodyRef(stageBody);
        this.body = stageBody;
        this.detached = false;
        return this.sequenceEnd + 1;
    }

    /**
     * Returns the softly held body while it is still present. Otherwise, when storage is available
     * and a file is known, it creates a new body, references it and loads it from the file;
     * without either it returns null.
     */
    public SegmentTrack loadBody() {
        SegmentTrack body = this.currentBody();
        if (body == null && this.storage.isAvailable() && this.file != null) {
            body = new SegmentTrack(this);
            this.setBodyRef(body);
            body.load(this.file);
        }

        return body;
    }

    public void setBody(SegmentTrack body) {
        this.attachBody(body);
    }

    /**
     * Does nothing unless changes are pending; listener must be non-null here, because its
     * directory decides where stageDirectory places the stage.
     */
    public void save(StorageLocations location) {
        if (!this.detached) {
            SegmentTrack newFile = this.body;
            // The stage is marked saved and the strong body reference is dropped before writing,
            // so afterwards the body is held only softly.
            this.detached = true;
            this.body = null;
            this.file = location.stageDirectory(this.listener.getDirectory(), this.sequenceBegin, this.file);

            FileOutputStream fis = null;
            try {
                File segFile = location.stageHeaderFile(this.file);
                fis = new FileOutputStream(segFile);
                DataOutputStream dos = new DataOutputStream(fis);
                // Writes the same 40-byte header block and string blocks that the file constructor
                // reads.
                dos.writeInt(2);
                dos.writeInt(0);
                dos.writeInt(40);
                dos.writeInt(this.sequenceBegin);
                dos.writeInt(this.sequenceEnd);
                dos.writeLong(this.timeBegin);
                dos.writeLong(this.timeEnd);
                dos.writeInt(this.utcOffset);
                dos.writeFloat(this.minValue);
                dos.writeFloat(this.maxValue);
                dos.writeFloat(this.total);
                TrackBuffer.writeStringBlock(1, this.name, dos);
                TrackBuffer.writeStringBlock(2, this.note, dos);
                dos.close();
                fis.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                // A failed header write marks the stage pending again and re-pins the body.
                this.attachBody(newFile);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ex) {
                    }
                }
            }

            if (newFile != null)
                newFile.writePending(this.file, location);

        }
    }

    public void rename(String name) {
        this.setName(name);
        if (this.listener != null)
            this.listener.notifyChanged(this.sequenceBegin, this.sequenceEnd, false);

        this.attachBody((SegmentTrack) null);
    }

    /**
     * Splits only when the index's position inside the body is strictly between 0 and body.size(),
     * otherwise returns null. The two parts run from begin to the index and from the index to end;
     * a relative position of 0 gives null.
     */
    public Stage[] split(int globalSegmentIndex) {
        SegmentTrack body = this.loadBody();
        int relativeSegmentIndex = body.indexContaining(globalSegmentIndex);
        return relativeSegmentIndex > 0 && relativeSegmentIndex < body.size() ? new Stage[]{new Stage(this, this.sequenceBegin, globalSegmentIndex), new Stage(this, globalSegmentIndex, this.sequenceEnd)} : null;
    }

    public int getSequenceBegin() {
        return this.sequenceBegin;
    }

    /**
     * The non-short-circuit | evaluates every comparison. When any summary value differs, refresh
     * reloads them all from body and the stage becomes pending, which throws
     * IllegalArgumentException if body is not the softly referenced object.
     */
    public void update(SegmentTrack body) {
        int firstStart = body.firstStart(this.sequenceBegin);
        int lastEnd = body.lastEnd(this.sequenceEnd);
        long startTime = body.startTime(this.timeBegin);
        long endTime = body.endTime(this.timeEnd);
        float minAltitude = body.minAltitude(this.minValue);
        float maxSpeed = body.maxSpeed(this.maxValue);
        float totalLength = body.totalLength();
        boolean changed = false | this.sequenceBegin != firstStart | this.sequenceEnd != lastEnd | this.timeBegin != startTime | this.timeEnd != endTime | this.minValue != minAltitude | this.maxValue != maxSpeed | this.total != totalLength;
        if (changed) {
            this.refresh(body);
            this.attachBody(body);
        }
    }

    /**
     * Drops the body reference and deletes the stage directory, then marks the stage saved, so a
     * later save writes nothing.
     */
    public void deleteFile(StorageLocations location) {
        this.bodyRef = null;
        if (this.file != null) {
            location.deleteDirectory(this.file);
            this.file = null;
        }

        this.detached = true;
    }

    public void updateNote(String note) {
        this.setNote(note);
        this.attachBody((SegmentTrack) null);
    }

    public int getSequenceEnd() {
        return this.sequenceEnd;
    }

    public void refresh(SegmentTrack body) {
        this.sequenceBegin = body.firstStart(this.sequenceBegin);
        this.sequenceEnd = body.lastEnd(this.sequenceEnd);
        this.timeBegin = body.startTime(this.timeBegin);
        this.timeEnd = body.endTime(this.timeEnd);
        this.minValue = body.minAltitude(this.minValue);
        this.maxValue = body.maxSpeed(this.maxValue);
        this.total = body.totalLength();
    }

    public long getTimeBegin() {
        return this.timeBegin;
    }

    public long getTimeEnd() {
        return this.timeEnd;
    }

    public int getUtcOffset() {
        return this.utcOffset;
    }

    public float getMinValue() {
        return this.minValue;
    }

    public float getMaxValue() {
        return this.maxValue;
    }

    public float getTotal() {
        return this.total;
    }

    public void detachListener() {
        this.listener = null;
    }

    public boolean hasListener() {
        return this.listener != null;
    }

    public StageTimeline getListener() {
        return this.listener;
    }

    /**
     * A stage is valid when its range is non-empty and its begin is below the fixed limit
     * 2147418112.
     */
    public boolean isValid() {
        return this.sequenceEnd - this.sequenceBegin > 0 && this.sequenceBegin < 2147418112;
    }

    /**
     * True when no change is pending, which is what detached means throughout.
     */
    public boolean isSaved() {
        return this.detached;
    }

    public String getName2() {
        return this.name;
    }

    public String getNote() {
        return this.note;
    }

    /**
     * Reports only whether a soft reference exists, not whether its body is still loaded.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        return sb.append(this.getClass().getName() + "(").append("sequenceBegin=\"").append(this.sequenceBegin).append("\", ").append("sequenceEnd=\"").append(this.sequenceEnd).append("\", ").append("timeBegin=\"").append(this.timeBegin).append("\", ").append("timeEnd=\"").append(this.timeEnd).append("\", ").append("utc2LocalTimeOffsetMs=\"").append(this.utcOffset).append("\", ").append("name=\"").append(this.name).append("\", ").append("note=\"").append(this.note).append("\", ").append(this.bodyRef != null ? "body is set" : "body not set").append(")").toString();
    }
}
