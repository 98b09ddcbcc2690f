/*
 * Brings the newest versioned data folder under a base directory up to a target storage version.
 * The constructor finds that folder and its version. migrate then steps it forward in three ways:
 * versions below 5 are relabeled without touching files, version 5 is converted to 6 by a Migrator
 * that writes into a work folder, and from 6 on the folder is moved straight into the target's
 * version folder. currentVersion and activeDir track the live folder and change only after a move
 * succeeds. needsMigration is true only when a folder was found and its version differs from the
 * target.
 */
package pellera.skiapp;

import pellera.skiapp.callback.ProgressReporter;
import pellera.skiapp.migrate.error.MigrationException;
import pellera.skiapp.migrate.error.MigrationWarningException;
import pellera.skiapp.migrate.error.UnsupportedVersionException;
import pellera.skiapp.migrate.store.Migrator;
import pellera.skiapp.segment.StorageLocations;

import java.io.File;
import java.io.IOException;

public class DataMigrator
{
    private final StorageLocations paths;
    private final File baseDir;
    private int currentVersion;
    private File activeDir;
    private final int targetVersion;

    public DataMigrator(StorageLocations layout, File root, int version)
    {
        paths = layout;
        baseDir = root;
        targetVersion = version;
        // -1 means no versioned folder was found. It stays -1 when no child of baseDir reports a
        // version of zero or more, and migrate then does nothing.
        currentVersion = -1;

        detectVersion();
    }

    private void migrateTo(File src, int version) throws MigrationException
    {
        // The destination is the layout's folder for the given version under baseDir. It has to
        // exist once tempFile returns, or the move is refused.
        final File dir = paths.tempFile(baseDir, version);

        if(!dir.exists())
            throw new MigrationException("Failed to create migration destination folder " + dir.getAbsolutePath() + ".");

        TrackBuffer.clearDirectory(dir);

        if(!TrackBuffer.moveAllFiles(src, dir))
        {
            // If the move fails, files already moved are returned to the source folder before the exception is thrown.
            TrackBuffer.moveAllFiles(dir, src);
            throw new MigrationException("Failed to move data from folder " + src.getAbsolutePath() + " to folder " + dir.getAbsolutePath());
        }

        // The old live folder is deleted only after every file has moved, so a failed move leaves
        // it in place.
        TrackBuffer.deleteRecursive(activeDir);
        activeDir = dir;
        currentVersion = version;
    }

    /**
     * Chooses the folder with the highest dataVersion value; on a tie the first folder wins. That
     * value becomes currentVersion and the folder becomes activeDir.
     */
    private boolean detectVersion()
    {
        File[] arr = baseDir.listFiles();
        int maxCount = -1;
        File found = null;

        if(arr != null)
        {
            for (File f : arr)
            {
                int files = paths.dataVersion(f);
                if (files > maxCount)
                {
                    found = f;
                    maxCount = files;
                }
            }
        }
        if(maxCount >= 0)
        {
            currentVersion = maxCount;
            activeDir = found;
            return true;
        }
        return false;
    }

    public void migrate(ProgressReporter progress) throws MigrationException
    {
        if (currentVersion >= 0)
        {
            if (currentVersion > targetVersion)
                throw new UnsupportedVersionException(currentVersion);

            if (currentVersion < targetVersion)
            {
                // Versions below 5 are relabeled, not converted. Example: version 3 with target 7
                // becomes 5 and goes on to the Migrator; version 3 with target 4 becomes 4 and no
                // file moves.
                if(currentVersion < 5)
                    currentVersion = (targetVersion > 5) ? 5 : targetVersion;

                if (currentVersion == 5 && (targetVersion > currentVersion))
                {
                    File dir = new File(paths.backupDir(), "mgr_work");

                    try
                    {
                        TrackBuffer.ensureDirectory(dir);
                    }
                    catch (IOException e)
                    {
                        throw new MigrationException(e);
                    }

                    TrackBuffer.clearDirectory(dir);

                    Migrator migrator = new Migrator(activeDir, dir);
                    try
                    {
                        migrator.migrate(progress);
                        migrateTo(dir, 6);
                        TrackBuffer.deleteRecursive(dir);
                    }
                    catch (MigrationWarningException ex)
                    {
                        // A warning still counts as a finished conversion: the converted data is
                        // installed as version 6 before the warning is passed on.
                        migrateTo(dir, 6);
                        TrackBuffer.deleteRecursive(dir);

                        throw ex;
                    }
                    catch (MigrationException ex)
                    {
                        // On any other failure the work folder is discarded, and activeDir, the
                        // version 5 data, stays where it was.
                        TrackBuffer.deleteRecursive(dir);
                        throw ex;
                    }
                }

                // From version 6 on, reaching the target only takes moving the files, and
                // intermediate versions are skipped. Example: 6 with target 8 moves straight into
                // the version 8 folder.
                if(currentVersion >= 6 && currentVersion < targetVersion)
                    migrateTo(activeDir, targetVersion);
            }
        }
    }

    public boolean needsMigration() { return (currentVersion >= 0) && (currentVersion != targetVersion); }
}
