/*
 * Maps segment indexes and stage numbers to file and directory names under directories the caller
 * supplies. It also creates, renames, lists and deletes stage_ directories, and reads a stored
 * data directory's version from its name and file count. Segment files and stage directories use
 * the same number format.
 */
package pellera.skiapp.segment;

import pellera.skiapp.TrackBuffer;

import java.io.File;

public abstract class DiskSegmentLayout implements StorageLocations {
    // Eight-digit, zero-padded hex form of num.
    private static String hexPad(int num) {
        // Leading zero bits divided by four give the count of pad digits. For 0x1a there are 27
        // leading zeros, so 6 zeros come before "1a". Zero has 32 and becomes eight zeros with
        // nothing appended. A negative number gets no padding, since toHexString already gives
        // eight digits.
        int numLeadingZeros = Integer.numberOfLeadingZeros(num) / 4;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < numLeadingZeros; i++) {
            buffer.append('0');
        }
        if (num != 0) {
            buffer.append(Integer.toHexString(num));
        }
        return buffer.toString();
    }

    @Override
    public final File segmentFile(File dir, int index) {
        return new File(dir, hexPad(index) + ".seg");
    }

    @Override
    public final File stageDirectory(File base, int misc, File previous) {
        File dir = new File(base, "stage_" + hexPad(misc));
        // An existing previous directory under another name is renamed to the computed name, so
        // mkdir below runs only when nothing is there yet. mkdir creates a single level, so base
        // must already exist.
        if (previous != null && !previous.equals(dir)) {
            previous.renameTo(dir);
        }
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    @Override
    public final void deleteDirectory(File dir) {
        // Direct entries go first, because File.delete removes a directory only once it is empty.
        File[] listFiles = dir.listFiles();
        if (listFiles != null) {
            for (File file : listFiles) {
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        if (dir.exists()) {
            dir.delete();
        }
    }

    @Override
    public final File stageHeaderFile(File dir) {
        return new File(dir, "stage.hdr");
    }

    @Override
    public final File[] listStageDirectories(File base) {
        // The first pass counts matches so the array has the exact size, and the second fills it
        // in listing order. A base that cannot be listed gives an empty array.
        int arrayLength = 0;
        File[] listFiles = base.listFiles();
        if (listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory() && listFiles[i].getName().startsWith("stage_")) {
                    arrayLength++;
                }
            }
        }
        File[] dirs = new File[arrayLength];
        if (listFiles != null) {
            int pos = 0;
            for (int i = 0; i < listFiles.length; i++) {
                if (listFiles[i].isDirectory() && listFiles[i].getName().startsWith("stage_")) {
                    dirs[pos++] = listFiles[i];
                }
            }
        }
        return dirs;
    }

    // Version of a stored data directory, or -1 if it is none or holds too few files.
    @Override
    public final int dataVersion(File canonical) {
        if (canonical.isDirectory()) {
            String name = canonical.getName();
            if (name.equalsIgnoreCase("app_days")) {
                // app_days, in any letter case, counts as version 5 once TrackBuffer.countFiles
                // reports at least one.
                if (TrackBuffer.countFiles(canonical) > 0) {
                    return 5;
                }
            } else if (name.startsWith("app_v_") && TrackBuffer.countFiles(canonical) > 1) {
                // The text after app_v_ is parsed as a decimal version, so app_v_7 gives 7, and a
                // non-numeric suffix throws NumberFormatException.
                return Integer.parseInt(name.substring(6));
            }
        }
        return -1;
    }
}
