/*
 * Reads one version 1 segment file and writes it back in the version 2 layout. The constructor
 * parses a fixed header and then tagged blocks (name, description, positions, point matrices)
 * until an end tag or an unreadable tail. It rejects the file unless exactly four known blocks
 * were read in full. Stage calls setCursor before save and moves startOffset and endOffset
 * directly, and save names the output after the hex startOffset. The written header drops the date
 * and sample period and adds the index, so it is 12 bytes shorter.
 */
package pellera.skiapp.migrate.store;

import pellera.skiapp.io.BinaryReader;
import pellera.skiapp.io.BinaryWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

final class Segment {

	//Binary version written by save
	private static final int TARGET_VERSION = 2;
	
	/**
	 * Block tags of the tagged stream; each block is a type int followed by a byte length int.
	 */
	private static final int BLOCK_HEADER = 0;
	private static final int BLOCK_NAME = 1;
	private static final int BLOCK_POSITIONS = 2;
	private static final int BLOCK_POINTS = 3;
	private static final int BLOCK_DESCRIPTION = 4;
	private static final int BLOCK_END = 99;
	
	//Header length of the source format
	private static final int HEADER_LENGTH = 96;
	//Header length of the migrated format
	private static final int TARGET_HEADER_LENGTH = 84;

	/**
	 * Four floats read from the header and written back unchanged.
	 */
	private float[] bounds = new float[4];
	
	private long baseTime;
	public final long duration;
	public final long startTime;
	public final float distance;
	public final float minDepth;
	public final float maxDepth;
	/**
	 * reserved is copied through unchanged; index holds the zone offset given to setCursor.
	 */
	private int reserved, index;
	private float avgSpeed, maxSpeed;
	private float maxGrade, minGrade;
	/**
	 * Public so Stage.shift can move them; save uses startOffset for the file name.
	 */
	public int startOffset, endOffset;
	private double[] positions;
	private float[] matrices;
	private float altitude;
	private long samplePeriod;
	private Date date;
	private String name,description;
	private int pointCount;
	
	public Segment(File segmentFile) throws IOException {
		
		FileInputStream fis = new FileInputStream(segmentFile);
		BinaryReader in = new BinaryReader(fis);
		
		try {
			int binVersion = in.readInt();
			// Only version 1 input is accepted.
			if(binVersion != 1) throw new IOException("Binary version " + binVersion + " unknown.");
			
			int block_type, block_length;
			block_type = in.readInt();
			block_length = in.readInt();
			
			// The header block must come first, with tag 0 and exactly 96 bytes.
			if(block_type != BLOCK_HEADER || block_length != HEADER_LENGTH)
				throw new IOException("Header block invalid\n");
			
			reserved =  in.readInt();
	
			in.readArray(bounds);
			
			duration  			=  in.readLong();
			startTime				=  in.readLong();
			distance			=  in.readFloat();
			minDepth			=  in.readFloat();
			maxDepth			=  in.readFloat();
			maxSpeed  			=  in.readFloat();
			avgSpeed			=  in.readFloat();
			maxGrade			=  in.readFloat();
			minGrade			=  in.readFloat();
			startOffset			=  in.readInt();
			endOffset			=  in.readInt();
			date 				=  new Date(in.readLong());
			samplePeriod		=  in.readLong();
			altitude			=  in.readFloat();
			pointCount			=  in.readInt();
			
			// Three doubles and nine floats per point; e.g. 10 points give 30 positions and 90
			// matrix values.
			positions = new double[3* pointCount]; 
			matrices  = new float[9*pointCount];  
			
			name = "";
			description = "";
			
			// blocks counts recognised blocks; success turns false on any block that is skipped or
			// read only in part.
			int blocks = 0; boolean done = false, success = true;
			do{
				try{
					block_type = in.readInt();
					block_length = in.readInt();
				}catch(IOException e)
				{//The last remaining blocks are not valid
					// An unreadable block header ends the loop like an end tag but fails the file.
					success = false;
					block_type = BLOCK_END;	
				}
				
				switch(block_type)
				{
					case BLOCK_POINTS:{
						// The expected byte length is 4 bytes per float. Otherwise the floats per
						// point come from the length; e.g. 10 points and 240 bytes give 240 / 40 =
						// 6, filling the first 6 of each 9-slot entry.
						if(block_length == (matrices.length << 2)){
							in.readArray(matrices);
						}else{
							//Read the available values per point if block size does not match
							int sensorBlockLength = block_length / (pointCount<<2);
							
							for(int idx = 0, site=0;site<pointCount;site++){
								
								for(int i=0;i<sensorBlockLength;i++)
									matrices[idx+i] = in.readFloat();
								
								idx += 9;
							}
							// A partial matrix read still counts as a block, but the file is
							// rejected at the end.
							success = false;
						}
					}blocks++; break;
					
					case BLOCK_NAME: 
					case BLOCK_DESCRIPTION: {//String data
						//We expect a block of strings
						if((block_length & 1) == 0)//Is even
						{
							// Two bytes per char, so a 10-byte block gives 5 characters.
							char[] characters = new char[block_length/2];
							in.readArray(characters);
							if(block_type == BLOCK_NAME)
								name = new String(characters);
							else
								description = new String(characters);
						}else
						{//Skip if block size not even
							// An odd length is skipped, counts as a block, and fails the file.
							in.skipBytes(block_length);
							success = false;
						}
					}blocks++; break;
					
					case BLOCK_POSITIONS:{
						// The expected byte length is 8 bytes per double.
						if(block_length == (positions.length << 3)){
							in.readArray(positions);
						}else{
							//Skip since block size does not match
							in.skipBytes(block_length);
							success = false;
						}
					}blocks++; break;
					
					case BLOCK_END: 
						done = true; break;
					
					// Unknown block types are skipped without changing blocks or success.
					default://Skip Block
						in.skipBytes(block_length);
				}
				
			}while(!done);
			
			// The segment is rejected on any failed block or on a recognised-block count other
			// than four.
			if(!success || blocks!=4) 
				throw new IOException("Failed reading V5Segment, recoginzedBlocks=" + blocks + ".");

			
		} catch (IOException e) {
			throw e;
		} finally{
			// Both streams are closed whether parsing succeeds or throws.
			in.close();
			fis.close();
		}
	}

	/**
	 * save writes baseTime and index, so this must run first; otherwise both are written as 0.
	 */
	public final void setCursor(int zoneOffset) {
		baseTime = startTime;
		this.index = zoneOffset;
	}

	public final void save(File outputDir) throws IOException {
		
		// The name uses the shifted startOffset; e.g. 26 gives 0000001a.seg.
		File segmentFile = new File(outputDir,Migrator.toPaddedHex(startOffset) + ".seg");
		FileOutputStream fos = new FileOutputStream(segmentFile);
		BinaryWriter out = new BinaryWriter(fos);
		
		try {
			out.writeInt(TARGET_VERSION);
			
			out.writeInt(BLOCK_HEADER);
			out.writeInt(TARGET_HEADER_LENGTH);
			
			out.writeInt(reserved);
			
			out.writeArray(bounds);
			
			out.writeLong(duration);
			// Set by setCursor and written in the slot after duration.
			out.writeLong(baseTime);
			out.writeFloat(distance);
			out.writeFloat(minDepth);
			out.writeFloat(maxDepth);
			out.writeFloat(maxSpeed);
			out.writeFloat(avgSpeed);
			out.writeFloat(maxGrade);
			out.writeFloat(minGrade);
			out.writeInt(startOffset);
			out.writeInt(endOffset);
			// index takes the slot right after endOffset, where the source had the date.
			out.writeInt(index);
			out.writeFloat(altitude);
			out.writeInt(pointCount);
			
			
			//Name block, string block
			out.writeInt(BLOCK_NAME);
			// The byte length is twice the char count, matching the reader's halving.
			out.writeInt(name.length() << 1);
			out.writeChars(name);
			
			//Description block, string block
			out.writeInt(BLOCK_DESCRIPTION);
			out.writeInt(description.length() << 1);
			out.writeChars(description);
			
			//Positions block
			out.writeInt(BLOCK_POSITIONS);
			out.writeInt(positions.length << 3);
			out.writeArray(positions);
			
			//Matrices block
			out.writeInt(BLOCK_POINTS);
			out.writeInt(matrices.length << 2);
			out.writeArray(matrices);
			
			// End tag with zero length, which stops the reader's block loop.
			out.writeInt(BLOCK_END);
			out.writeInt(0);
			
		} catch (IOException e) {
			throw e;
		}finally{
			out.close();
			fos.close();
		}
	}
	
}
