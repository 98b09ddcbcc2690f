/*
 * Converts a folder of day_ directories into a stages folder under the target directory. The
 * constructor requires both folders to be existing directories. migrate loads each day_
 * subdirectory as a Stage, computes each stage's bounds, shifts all offsets so the smallest start
 * becomes 1 when it is not already positive, and saves every stage that has segments. Days that
 * fail to load are collected and raised as a MigrationWarningException only after the writes.
 */
package pellera.skiapp.migrate.store;

import pellera.skiapp.callback.ProgressReporter;
import pellera.skiapp.migrate.error.MigrationException;
import pellera.skiapp.migrate.error.MigrationWarningException;
import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

public final class Migrator {

	private final File sourceDir;
	private final File targetDir;
	/**
	 * Filled by migrate with every day folder that loaded.
	 */
	private final Vector<Stage> stages = new Vector<Stage>();

	public Migrator(File sourceFolder, File targetFolder) throws MigrationException {

		this.sourceDir = sourceFolder; this.targetDir = targetFolder;

		if(sourceFolder.exists() && sourceFolder.isDirectory()) {
			if(targetFolder.exists() && targetFolder.isDirectory()) {}
			else throw new MigrationException("" + targetFolder.toString() + " is invalid");
		}else throw new MigrationException("" + sourceFolder.toString() + " is invalid");

	}

	public final void migrate(ProgressReporter progress) throws MigrationException {
		// Raw offset of the default time zone in milliseconds, handed to every stage as its zone
		// offset.
		int baseOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
		StringBuffer warnings = new StringBuffer();
		//Process daily records

		File[] children = sourceDir.listFiles();

		if(progress != null) {
			progress.reset();
			// Two units per child, one for scanning and one for saving; e.g. 5 children give a
			// total of 10.
			progress.setTotal((children == null ? 0 : children.length) << 1);
		}

		if(children != null) {
			for(File child : children) {
				if(child.isDirectory()) {
					String dirName = child.getName();
					if(dirName.startsWith("day_")) {
						try {
							Stage stage = new Stage(child);
							stages.add(stage);
						}catch(IOException e) {
							// A day that fails to read is left out but noted, so the other days
							// still migrate.
							warnings.append("Failed reading day " + dirName + ". " + e.getMessage() + "\n");
						}
					}
				}
				if( progress != null){
					progress.setProgress(1);
					progress.advance();
				}
			}
		}

		//Find earliest day record
		int minimum = 0;
		for(int i = 0 ; i < stages.size() ; i++) {
			Stage stage = stages.elementAt(i);
			stage.updateBounds(baseOffset);
			int begin = stage.getStart();
			// Index 0 seeds the minimum; after that the smallest start wins.
			if(i == 0 || minimum >= begin) {
				minimum = begin;
			}
		}

		// Shifts every stage by 1 - minimum so the earliest start becomes 1; e.g. minimum -4
		// shifts all offsets by 5, minimum 0 by 1.
		if(minimum <= 0) {
			for(int i = 0 ; i < stages.size() ; i++) {
				stages.elementAt(i).shift(1-minimum);
			}
		}

		//Migrate data from each session day

		File stagesDir = new File(targetDir, "stages");
		if(!stagesDir.exists()) {
			if(!stagesDir.mkdir())
				throw new MigrationException("Failed to create folder " + stagesDir.getAbsolutePath());
		}
		try {
			for(Stage stage:stages) {
				// Stages without segments are not written but still count toward progress.
				if(stage.hasSegments())
					stage.save(stagesDir);
				if(progress != null){
					progress.setProgress(1);
					progress.advance();
				}
			}
		} catch(IOException e) {
			// The first write failure stops all remaining stages.
			throw new MigrationException("Failed to write migrated data. " + e.getMessage());
		}

		if(warnings.length()>0) throw new MigrationWarningException(warnings.toString());
		if(progress != null){
			// Adds the saving units for children that gave no stage; e.g. 5 children with 3 stages
			// add 2, reaching the total of 10.
			progress.setProgress((children == null ? 0 : children.length) - stages.size());
			progress.advance();
		}

	}

	/**
	 * Pads with one '0' per four leading zero bits; e.g. 0x1A has 27 leading zeros, 27 / 4 = 6,
	 * giving "0000001a". Every nonzero value yields eight digits.
	 */
	static String toPaddedHex(int number) {

		int bytes = Integer.numberOfLeadingZeros(number)/4;
		StringBuffer buffer = new StringBuffer();

		for(int i = 0 ; i < bytes ; i++) {
			buffer.append('0');
		}

		buffer.append(Integer.toHexString(number));

		return buffer.toString();
	}
}
