/*
 * Loads one day folder: its .day file supplies a name and note, and each .seg file becomes a
 * Segment. updateBounds must run before save. It passes the zone offset to every segment and folds
 * them into the stage's offset range, time range, depth range and total distance. Migrator may
 * then shift all offsets, and save writes a version 2 stage.hdr plus every segment into a stage_
 * folder named after the hex start offset.
 */
package pellera.skiapp.migrate.store;

import pellera.skiapp.io.BinaryReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

final class Stage {

	//Binary version written by save
	private static final int TARGET_VERSION = 2;
	
	private static final int BLOCK_HEADER = 0;
	private static final int BLOCK_NAME = 1;
	private static final int BLOCK_NOTE = 2;
	/**
	 * 40 bytes: start, end and zoneOffset at 4 each, two 8-byte times, and three 4-byte floats.
	 */
	private static final int HEADER_LENGTH = 40;

	/**
	 * Segments are kept in the order the folder listing returns them.
	 */
	private Vector<Segment> segments = new Vector<Segment>();
	private int start;
	private int end;
	private long firstTime;
	private long lastTime;
	private int zoneOffset;
	private float minDepth;
	private float maxDepth;
	private String name, note;
	private float totalDistance;

	
	public Stage(File stageDir) throws IOException {
		
		File[] files = stageDir.listFiles();
		if(files != null){
			for(File file : files){
				// Subfolders are skipped; files ending in neither .day nor .seg are ignored.
				if(!file.isFile()) continue;
				
				// Any read failure in a .day or .seg file propagates, so Migrator leaves out the
				// whole day.
				String fileName = file.getName();
				if(fileName.endsWith(".day"))
				{//Is session header file
					
					// If there are several .day files, the last one read sets the name and note.
					FileInputStream fis = new FileInputStream(file);
					BinaryReader in = new BinaryReader(fis);
					
					try {
						int binVersion = in.readInt();
						// Only version 1 day files are accepted.
						if(binVersion != 1) throw new IOException("Binary version " + binVersion + " unknown.");
						
						//We expect a name block of strings
						int blockType = in.readInt();
						int blockLength = in.readInt();
						
						// The name block must come first, with tag 1 and an even byte length; e.g.
						// 12 bytes give 6 chars.
						if(blockType == BLOCK_NAME && ((blockLength & 1) == 0))
						{	
							char[] characters = new char[blockLength/2];
							in.readArray(characters);
							name = new String(characters);
						}else throw new IOException("Name block invalid\n");
						
						//We expect a note block of strings
						blockType = in.readInt();
						blockLength = in.readInt();
						
						// The note block must follow, with tag 2 and an even byte length.
						if(blockType == BLOCK_NOTE && ((blockLength & 1) == 0))
						{
							char[] characters = new char[blockLength/2];
							in.readArray(characters);
							note = new String(characters);
						}else throw new IOException("Note block invalid\n");
						
					} catch (IOException e) {
						throw e;
					} finally{
						
						in.close();
						fis.close();
					}
				}else if(fileName.endsWith(".seg"))
					segments.add(new Segment(file));
			}
		}
	}

	/**
	 * Sets the zone offset on each segment and recomputes the stage bounds from scratch.
	 */
	public final void updateBounds(int zoneOffset) {
		this.zoneOffset = zoneOffset;
		// Reset so that repeated calls do not add distance twice.
		totalDistance = 0;
		
		// With no segments, the bounds keep their earlier values (0 at first), and Migrator still
		// uses that start when finding the minimum.
		for(int i=0;i<segments.size();i++)
		{
			Segment seg = segments.elementAt(i);
			
			seg.setCursor(zoneOffset);
			// The per-segment end bound is the start time plus the duration.
			long lastTime = seg.startTime + seg.duration;
			
			// The first segment seeds every bound and later ones widen it; e.g. offsets [5,9] and
			// [3,7] give start 3 and end 9.
			if(i == 0)
			{
				start = seg.startOffset;
				end	 = seg.endOffset;
				firstTime = seg.startTime;
				this.lastTime  = lastTime;
				minDepth = seg.minDepth;
				maxDepth = seg.maxDepth;
			}else{
				start = start < seg.startOffset ? start : seg.startOffset;
				end	 = end  > seg.endOffset ? end : seg.endOffset;
				firstTime = firstTime < seg.startTime ? firstTime : seg.startTime;
				this.lastTime  = this.lastTime > lastTime ? this.lastTime : lastTime;
				minDepth = minDepth < seg.minDepth ? minDepth : seg.minDepth;
				maxDepth = maxDepth > seg.maxDepth ? maxDepth : seg.maxDepth;
			}
			
			totalDistance += seg.distance;
			
		}//End for segments
	}

	public final void save(File outputDir) throws IOException {
		// The folder name uses the possibly shifted start, so shift must run before this.
		File dayDir = new File(outputDir,"stage_" + Migrator.toPaddedHex(start));
		
		// An existing folder is reused.
		if(!dayDir.exists()) 
			dayDir.mkdir();
		
		//Write the daily header file
		File dayFile = new File(dayDir,"stage.hdr");
		FileOutputStream fos = new FileOutputStream(dayFile);
		// DataOutputStream writes big-endian values and two bytes per char for writeChars.
		DataOutputStream out = new DataOutputStream(fos);
		try {
			out.writeInt(TARGET_VERSION);
		
			out.writeInt(BLOCK_HEADER);
			out.writeInt(HEADER_LENGTH);
			
			out.writeInt(start);
			out.writeInt(end);
			out.writeLong(firstTime);
			out.writeLong(lastTime);
			out.writeInt(zoneOffset);
			out.writeFloat(minDepth);
			out.writeFloat(maxDepth);
			out.writeFloat(totalDistance);
			
			//Name block, string block
			out.writeInt(BLOCK_NAME);
			out.writeInt(name.length() << 1);
			out.writeChars(name);
			
			//Note block, string block
			out.writeInt(BLOCK_NOTE);
			out.writeInt(note.length() << 1);
			out.writeChars(note);
		
		} catch (IOException e) {
			throw e;
		}finally{
			
			out.close();
			fos.close();
		}
		// Segments are written after the header, each named by its own startOffset.
		for(Segment segment : segments)
			segment.save(dayDir);
	}

	/**
	 * True when the stage holds at least one segment.
	 */
	public final boolean hasSegments() {
		return !(segments.size() <= 0);
	}

	public final int getStart() {
		return start;
	}

	/**
	 * Moves the stage range and every segment's offsets by the same amount so they stay aligned;
	 * e.g. offset 5 turns [-4,2] into [1,7]. Times are left unchanged.
	 */
	public final void shift(int offset) {
		start 	  += offset;
		end		  += offset;
		
		for(int i = 0;i<segments.size();i++){
			Segment seg = segments.elementAt(i);
			seg.startOffset += offset;
			seg.endOffset   += offset;
		}
	}
	
}
