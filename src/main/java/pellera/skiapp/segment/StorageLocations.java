package pellera.skiapp.segment;

import java.io.File;

/**
 * Looks up directories for tracks, caches, exports and maps. segmentFile, stageDirectory and
 * stageHeaderFile map a logical position to a file inside the given directory.
 */
public interface StorageLocations {
  public abstract File segmentFile(File dir, int index);

  public abstract File stageDirectory(File base, int misc, File previous);

  public abstract void deleteDirectory(File dir);

  public abstract File stageHeaderFile(File dir);

  public abstract File[] listStageDirectories(File base);

  public abstract int dataVersion(File canonical);

  public abstract String resolveName(String packageFileName);

  public abstract boolean isAvailable();

  public abstract File rootDir();

  public abstract File tempFile(File root, int stage);

  public abstract File cacheDir();

  public abstract File exportDir();

  public abstract File downloadDir();

  public abstract File trackDir();

  public abstract File backupDir();

  public abstract String backupName();

  public abstract File logDir();

  public abstract File settingsFile();

}
