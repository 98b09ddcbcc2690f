package pellera.skiapp.segment;

import java.io.File;

/**
 * Looks up directories for tracks, caches, exports and maps. fileFor and backupFileFor map a
 * logical position to a file inside the given directory.
 */
public interface StorageLocations {
  public abstract File getTrackDir();

  public abstract boolean isAvailable();

  public abstract File getCacheDir();

  public abstract File getDataDir();

  public abstract File getImportDir();

  public abstract File getTempDir();

  public abstract File getExportDir();

  public abstract File getMapDir();

  public abstract File getLogDir();
  
  public abstract void prepare(File dir);
  
  public abstract File backupFileFor(File dir, int position);
  
  public abstract File fileFor(File dir, int position);
  
  public abstract File getParentDir(File dir);
  
  public abstract File fileFor(File dir, int position, File file);

  public abstract File[] listFiles(File dir);

  public abstract int countFiles(File dir);

  public abstract String normalizeName(String name);

  public abstract String getStorageName();

}
