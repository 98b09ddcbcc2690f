/*
 * Merges stage timelines from several source collection folders into one destination folder. merge
 * first clears the destination and opens the stage timeline in its version folder. From each
 * source it copies the entries that resolveName maps to a name, and opens that source's own stage
 * timeline to count its stages. It then runs a k-way merge: each round takes the pending stage
 * with the earliest begin time, or the earlier end time on a tie. It advances every source holding
 * that same stage and appends the stage once. The output is in time order when each source's
 * stages are.
 */
package pellera.skiapp;

import pellera.skiapp.callback.ProgressReporter;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.kmlexport.StageTimeline;

import java.io.File;
import java.io.IOException;

public class StageMerger
{
    private final StorageLocations paths;
    private final int version;
    private StageTimeline[] stageStores;
    private StageTimeline currentStage;
    private final File root;
    private final File[] sourceDirs;

    public StageMerger(StorageLocations layout, int storageVersion, File destRoot, File... collectionDirs)
    {
        paths = layout;
        version = storageVersion;
        root = destRoot;
        sourceDirs = collectionDirs;
    }

    /**
     * Creates the stages subfolder when needed. Returns null only if the path is still not a
     * directory, and every later step skips null sources.
     */
    private StageTimeline openStage(File dir) throws IOException
    {
        File stageDir = new File(dir, "stages");

        TrackBuffer.ensureDirectory(stageDir);

        if(stageDir.isDirectory())
        {
            StageTimeline buf = new StageTimeline(paths, stageDir);
            buf.reload();
            return buf;
        }
        return null;
    }

    public void merge(ProgressReporter reporter) throws IOException
    {
        // Everything already under the destination is removed before the version folder is opened
        // and the copies begin.
        TrackBuffer.clearDirectory(root);
        final File currentRecordingFolder = paths.tempFile(root, version);
        currentStage = openStage(currentRecordingFolder);

        stageStores = new StageTimeline[sourceDirs.length];
        {
            int total = 0;
            for(int i = 0; i < sourceDirs.length; ++i)
            {
                File srcDir = sourceDirs[i];
                final File dir = paths.tempFile(srcDir, version);

                for (File file : srcDir.listFiles())
                {
                    // The source's version folder is not copied; its stages are merged into the
                    // destination's timeline below.
                    if (!file.equals(dir))
                    {
                        // Entries whose name resolves to null are left out of the destination.
                        String s = paths.resolveName(file.getName());
                        if (s != null)
                        {
                            File output = new File(root, s);

                            if (file.isDirectory())
                                TrackBuffer.copyDirectory(file, output);
                            else
                                TrackBuffer.copyFile(file, output);
                        }
                    }
                }

                stageStores[i] = openStage(dir);
                if(stageStores[i] != null)
                    total += stageStores[i].getStageCount();
            }
            reporter.reset();
            // The total is the sum of the stage counts of all sources, so a stage found in two
            // sources counts twice.
            reporter.setTotal((long) total);
        }

        {
            int[] index = new int[sourceDirs.length];
            boolean done = false;

            Stage previous = null;

            while(!done)
            {
                int nextLog = 0;

                // Finds the first source that still has pending stages. If none is left, nextLog
                // equals the number of sources and the loop ends.
                for(nextLog = 0; nextLog < sourceDirs.length; ++nextLog)
                    if(stageStores[nextLog] != null && index[nextLog] < stageStores[nextLog].getStageCount())
                        break;

                // pick the earliest pending stage over all sources
                for(int i = nextLog + 1; i < sourceDirs.length; ++i)
                {
                    if(stageStores[i] != null && index[i] < stageStores[i].getStageCount())
                    {
                        Stage logNext = stageStores[nextLog].getStage(index[nextLog]);
                        Stage logCurrent  = stageStores[i].getStage(index[i]);
                        // Example: a stage spanning 100 to 200 in one source and one spanning 100
                        // to 150 in a later source; the later source wins because it ends earlier.
                        if (logCurrent.getTimeBegin() < logNext.getTimeBegin() || (logCurrent.getTimeBegin() == logNext.getTimeBegin() && logCurrent.getTimeEnd() < logNext.getTimeEnd()))
                            nextLog = i;
                    }
                }

                done |= (nextLog >= sourceDirs.length);

                if(!done)
                {
                    Stage logNext = stageStores[nextLog].getStage(index[nextLog]);

                    // advance every source that holds the same stage
                    for (int i = 0; i < sourceDirs.length; ++i)
                    {
                        if (stageStores[i] != null && (index[i] < stageStores[i].getStageCount()))
                        {
                            Stage logCurrent = stageStores[i].getStage(index[i]);

                            // Only exact matches of begin and end count as the same stage. The
                            // chosen source always matches itself, so every round advances at
                            // least one index and the loop ends.
                            if (logCurrent.getTimeBegin() == logNext.getTimeBegin() && logCurrent.getTimeEnd() == logNext.getTimeEnd())
                            {
                                ++index[i];
                                reporter.setProgress(1);
                            }
                        }
                    }

                    // a stage that does not continue the previous one starts a new sequence
                    if((previous != null) && (previous.getListener() != logNext.getListener() || previous.getSequenceEnd() != logNext.getSequenceBegin()))
                    {
                        currentStage.nextId();
                    }
                    else
                    {
                        System.out.println("no gap");
                    }

                    // Each stage is appended once, however many sources held it.
                    currentStage.appendStage(logNext);
                    currentStage.disposeStages(paths);

                    reporter.advance();

                    previous = logNext;
                }
            }
        }
    }
}
