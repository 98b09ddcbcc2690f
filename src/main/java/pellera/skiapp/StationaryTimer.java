/*
 * Keeps a stationary flag that drops once more than 125 seconds have passed since startMillis, and
 * stores startMillis, lastMillis and checkpointMillis in the settings file behind a magic number.
 * persisted tells whether memory matches the file: the setters and restart clear it, and saveTo
 * rewrites the file only while it is false.
 */
package pellera.skiapp;

import pellera.skiapp.segment.StorageLocations;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class StationaryTimer {
    private long lastMillis;
    private long startMillis;
    private boolean stationary;
    private boolean persisted;
    private long checkpointMillis;
    private boolean handled;

    public StationaryTimer(long startMillis, StorageLocations location) {
        persisted = false;
        stationary = true;
        this.startMillis = startMillis;
        this.lastMillis = startMillis;
        this.checkpointMillis = 0;

        File settingsFile = location.settingsFile();
        // persisted is set before reading, so even a file that fails to parse counts as saved
        // until a setter or restart clears the flag.
        if (settingsFile.isFile() && settingsFile.exists()) {
            persisted = true;
            DataInputStream fis = null;
            try {
                fis = new DataInputStream(new FileInputStream(settingsFile));
                int head = fis.readInt();
                // A wrong magic number throws before any time is read, so the constructor argument
                // stays in place; a later failure keeps the times read so far.
                if( head != 216745862 ) {
                    throw new IOException("Invalid magic code");
                }
                long now = System.currentTimeMillis();
                this.startMillis = fis.readLong();
                this.lastMillis = fis.readLong();
                this.checkpointMillis = fis.readLong();

                // stored times must not lie in the future
                this.startMillis = this.startMillis < now ? this.startMillis : now;
                this.lastMillis = this.lastMillis < now ? this.lastMillis : now;
                this.checkpointMillis = this.checkpointMillis < now ? this.checkpointMillis : now;
            } catch (Exception ex) {

            } finally {
                if( fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {

                    }
                }
            }
        }
    }

    public void setCheckpointMillis(long checkpointMillis) {
        this.checkpointMillis = checkpointMillis;
        persisted = false;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
        persisted = false;
    }

    /**
     * Moves both startMillis and lastMillis to now but leaves checkpointMillis and the stationary
     * flag unchanged.
     */
    public void restart(long now) {
        persisted = false;
        this.startMillis = now;
        this.lastMillis = now;
    }

    /**
     * Acts only while lastMillis is after checkpointMillis. The &= makes the flag sticky: with
     * startMillis 0, timeNow 125000 keeps it true and 125001 clears it, and only resetStationary
     * sets it again.
     */
    public void updateStationary(long timeNow, long timestamp) {
        if( lastMillis > checkpointMillis ) {
            boolean stillStationary = (timeNow - startMillis) <= 125000;
            stationary &= stillStationary;
        }
    }

    /**
     * The flag is set before writing and cleared again on IOException, so the next call retries;
     * the file holds the magic int and three longs, 28 bytes in all.
     */
    public void saveTo(StorageLocations location) {
        if( !persisted ) {
            persisted = true;
            try {
                File settingsFile = location.settingsFile();
                FileOutputStream fos = new FileOutputStream(settingsFile);
                DataOutputStream dos = new DataOutputStream(fos);
                try {
                    dos.writeInt(216745862);
                    dos.writeLong(startMillis);
                    dos.writeLong(lastMillis);
                    dos.writeLong(checkpointMillis);
                } finally {
                    dos.close();
                    fos.close();
                }
            } catch (IOException ex) {
                persisted = false;
            }
        }
    }

    public boolean isStationary() {
        return stationary;
    }

    public void resetStationary() {
        stationary = true;
    }

    /**
     * One-shot flag for the battery check of this session timer; it is not persisted.
     */
    public boolean isHandled() {
        return handled;
    }

    public void markHandled() {
        handled = true;
    }
}
