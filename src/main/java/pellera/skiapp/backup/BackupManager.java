/*
 * Writes the managed files under the storage log directory into a zip backup, optionally through
 * an encrypting stream, and checks and restores such archives. Every archive starts with a
 * version.txt entry holding the constructor's version number, and ends with a termination.txt
 * marker that is written only when the run was not cancelled. verifyZipStream demands both of
 * these plus some managed data. StorageLocations.resolveName acts as filter and renamer
 * throughout: a null result drops a file, and any other result is the name used in the archive or
 * on disk. Callers set a progress total first; the walkers then report through setProgress and
 * advance, and poll isCancelled between entries.
 */
package pellera.skiapp.backup;

import pellera.skiapp.TrackBuffer;
import pellera.skiapp.callback.ProgressReporter;
import pellera.skiapp.migrate.error.MigrationException;
import pellera.skiapp.segment.StorageLocations;
import pellera.skiapp.backup.engine.BackupErrorCode;
import pellera.skiapp.files.BackupFile;
import pellera.skiapp.io.DecryptStream;
import pellera.skiapp.io.EncryptStream;
import pellera.skiapp.io.StageGroup;
import pellera.skiapp.archive.ZipStream;

import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class BackupManager {
    /**
     * Supplies the log directory that backups read from and the resolveName mapping used to filter
     * and rename entries.
     */
    private final StorageLocations storage;
    /**
     * Written as the text of version.txt in every archive made here; reading never compares
     * against it.
     */
    private final int version;

    public BackupManager(StorageLocations locations, int i) {
        this.storage = locations;
        this.version = i;
    }

    /**
     * Counts entries recursively, and a directory counts once for itself plus everything it holds:
     * a folder with two files and a subfolder of three files yields 2 + 1 + 3 = 6. With
     * filterManaged set, entries whose name resolveName maps to null are left out together with
     * their contents.
     */
    private int countFiles(File file, boolean filterManaged) {
        File[] files = file.listFiles();
        int count = 0;
        if (files != null) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                File child = files[i];
                if (this.storage.resolveName(child.getName()) != null || !filterManaged) {
                    if (child.isDirectory()) {
                        count += countFiles(child, filterManaged);
                    }
                    count += 1;
                }
            }
        }
        return count;
    }

    /**
     * Dry run of writeFolder with no stream and no reporter, so it only sums the lengths of the
     * files a backup would include; used as the progress total before the real write.
     */
    private long measureBackupSize() throws IOException {
        return writeFolder(this.storage.logDir(), "", null, null);
    }

    /**
     * Walks the folder depth-first and returns the summed byte length of the included files.
     * Subfolders recurse with the prefix extended by their resolved name and "/", so a file
     * resolved to "b" inside a folder resolved to "a" becomes the entry "a/b". When zipStream is
     * null nothing is written.
     */
    private long writeFolder(File folder, String prefix, ZipStream zipStream, ProgressReporter progressReporter) throws IOException {
        long totalBytes = 0;
        File[] files = folder.listFiles();
        if (files == null) {
            return totalBytes;
        }
        for (File file : files) {
            String resolvedName = this.storage.resolveName(file.getName());
            // Once cancelled, the remaining entries are still iterated but skipped, so the loop
            // ends without writing them.
            boolean cancelled = progressReporter != null ? progressReporter.isCancelled() : false;
            if (resolvedName != null && !cancelled) {
                if (file.isDirectory()) {
                    totalBytes += writeFolder(file, prefix + resolvedName + "/", zipStream, progressReporter);
                } else {
                    totalBytes += writeFileEntry(file, prefix, resolvedName, zipStream, progressReporter);
                }
            }
        }
        return totalBytes;
    }

    /**
     * Copies one file into a new zip entry in 4096-byte chunks, reporting each chunk's byte count
     * through setProgress and calling advance once per file. The return value is file.length()
     * read after copying, not the number of bytes actually copied.
     */
    private static long writeFileEntry(File file, String prefix, String resolvedName, ZipStream zipStream, ProgressReporter progressReporter) throws IOException {
        if (zipStream != null) {
            zipStream.putNextEntry(new ZipEntry(prefix + resolvedName));
            byte[] buffer = new byte[4096];
            FileInputStream fis = new FileInputStream(file);
            try {
                int n;
                while ((n = fis.read(buffer)) > 0) {
                    zipStream.write(buffer, 0, n);
                    if (progressReporter != null) {
                        progressReporter.setProgress(n);
                    }
                }
            } finally {
                fis.close();
            }
            zipStream.flush();
            zipStream.drainDeflater();
        }
        if (progressReporter != null) {
            progressReporter.advance();
        }
        return file.length();
    }

    /**
     * Reads the whole archive and returns the uncompressed byte count of entries that resolveName
     * accepts; other entries are skipped unread. The checks run after reading, in a fixed order:
     * no data gives NO_DATA, a version outside 0 to 36 gives WRONG_VERSION, and a missing
     * termination.txt gives NOT_TERMINATED. Any IOException while reading becomes READ_ERROR.
     */
    private long verifyZipStream(InputStream inputStream, ProgressReporter progressReporter) throws BackupException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        byte[] buffer = new byte[4096];
        boolean versionAccepted = false;
        boolean hasTermination = false;
        long totalBytes = 0;
        int versionNumber = -1;
        try {
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                String name = entry.getName();
                if (name.equals("version.txt")) {
                    // Only this one read is parsed, so the version text must arrive within it.
                    // Text that is not a plain integer, such as "12\n", or an empty read parses as
                    // -1 and later fails the version check.
                    int bytesRead = zipInputStream.read(buffer);
                    try {
                        versionNumber = Integer.parseInt(new String(buffer, 0, Math.max(bytesRead, 0)));
                    } catch (NumberFormatException e) {
                        versionNumber = -1;
                    }
                } else if (name.equals("termination.txt")) {
                    hasTermination = true;
                } else if (this.storage.resolveName(name) != null) {
                    while (true) {
                        int bytesRead = zipInputStream.read(buffer);
                        if (bytesRead <= 0) {
                            break;
                        }
                        totalBytes += bytesRead;
                    }
                }
                zipInputStream.closeEntry();
                entry = zipInputStream.getNextEntry();
                // Cancellation is checked after each entry. Stopping early usually means
                // termination.txt was never seen, so the result is NOT_TERMINATED unless an
                // earlier check fails first.
                if (progressReporter != null) {
                    progressReporter.advance();
                    if (progressReporter.isCancelled()) {
                        entry = null;
                    }
                }
            }
        } catch (IOException e) {
            throw new BackupException(BackupErrorCode.READ_ERROR, e.getMessage(), e);
        } finally {
            try {
                zipInputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }
        if (totalBytes <= 0) {
            throw new BackupException(BackupErrorCode.NO_DATA);
        }
        boolean versionValid = versionNumber >= 0 && versionNumber <= 36;
        if (versionValid) {
            versionAccepted = true;
        }
        if (!versionAccepted) {
            throw new BackupException(BackupErrorCode.WRONG_VERSION);
        }
        if (!hasTermination) {
            throw new BackupException(BackupErrorCode.NOT_TERMINATED);
        }
        return totalBytes;
    }

    /**
     * Deletes depth-first, so a directory is emptied before its own delete is tried; delete
     * results are ignored. Each deleted entry reports setProgress(1) and advance, which matches
     * the per-entry total from countFiles. Cancellation is polled before each entry, and once it
     * is set the rest are skipped.
     */
    private void deleteFiles(File file, boolean filterManaged, ProgressReporter progressReporter) {
        File[] files = file.listFiles();
        if (files != null) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                boolean cancelled = progressReporter != null ? progressReporter.isCancelled() : false;
                if (!cancelled) {
                    File child = files[i];
                    if (this.storage.resolveName(child.getName()) != null || !filterManaged) {
                        if (child.isDirectory()) {
                            deleteFiles(child, filterManaged, progressReporter);
                        }
                        child.delete();
                        if (progressReporter != null) {
                            progressReporter.setProgress(1);
                            progressReporter.advance();
                        }
                    }
                }
            }
        }
    }

    /**
     * Unpacks the archive into the target directory, skipping version.txt, termination.txt and
     * directory entries. Missing parent folders are created, and each file is written under its
     * resolveName result inside the entry's parent folder; entries that resolve to null are
     * dropped.
     */
    private void extractZip(InputStream inputStream, File file, ProgressReporter progressReporter) throws IOException {
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        byte[] buffer = new byte[4096];
        try {
            String absolutePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/data/app2" from passing a prefix
            // test meant for "/data/app".
            String scope = absolutePath.endsWith(File.separator) ? absolutePath : absolutePath + File.separator;
            ZipEntry entry = zipInputStream.getNextEntry();
            while (entry != null) {
                String entryName = entry.getName();
                if (!entryName.equals("version.txt") && !entryName.equals("termination.txt") && !entryName.endsWith("/")) {
                    File entryFile = new File(file, entryName);
                    String canonicalPath = entryFile.getCanonicalPath();
                    // reject entries that resolve outside the target directory
                    if (!canonicalPath.equals(absolutePath) && !canonicalPath.startsWith(scope)) {
                        throw new SecurityException("Zip file entry \"" + canonicalPath + "\" left path scope \"" + absolutePath + "\"");
                    }
                    String resolvedName = this.storage.resolveName(entryFile.getName());
                    if (resolvedName != null) {
                        File parentDir = entryFile.getParentFile();
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        File outputFile = new File(parentDir, resolvedName);
                        // createNewFile returns false when the file already exists, so files on
                        // disk are left untouched and that entry's data is skipped.
                        if (outputFile.createNewFile()) {
                            FileOutputStream fos = new FileOutputStream(outputFile);
                            boolean complete = false;
                            try {
                                while (true) {
                                    int bytesRead = zipInputStream.read(buffer);
                                    if (bytesRead <= 0) {
                                        break;
                                    }
                                    fos.write(buffer, 0, bytesRead);
                                }
                                complete = true;
                            } finally {
                                fos.close();
                                // A partly written file is removed if copying throws, so a failed
                                // entry leaves no truncated file behind.
                                if (!complete) {
                                    outputFile.delete();
                                }
                            }
                        }
                    }
                }
                zipInputStream.closeEntry();
                entry = zipInputStream.getNextEntry();
                // Cancellation takes effect after the current entry; files already extracted stay
                // in place.
                if (progressReporter != null) {
                    progressReporter.advance();
                    if (progressReporter.isCancelled()) {
                        entry = null;
                    }
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Writes version.txt first, then the included files, and appends termination.txt only when not
     * cancelled, so verifyZipStream later rejects a cancelled backup as NOT_TERMINATED. finish and
     * close run in the finally block even when writing fails.
     */
    private void writeZip(OutputStream outputStream, ProgressReporter progressReporter) throws IOException {
        ZipStream zipStream = new ZipStream(outputStream);
        try {
            zipStream.putNextEntry(new ZipEntry("version.txt"));
            zipStream.write(Integer.toString(this.version).getBytes());
            zipStream.flush();
            zipStream.drainDeflater();
            writeFolder(this.storage.logDir(), "", zipStream, progressReporter);
            if (progressReporter != null ? !progressReporter.isCancelled() : true) {
                zipStream.putNextEntry(new ZipEntry("termination.txt"));
                zipStream.write("termination.txt".getBytes());
                zipStream.flush();
                zipStream.drainDeflater();
            }
        } finally {
            zipStream.finish();
            zipStream.close();
        }
    }

    /**
     * Sizes the progress total from a dry run before writing, so the byte counts reported through
     * setProgress during the real pass add up toward that total.
     */
    public final void backup(BackupFile backupFile, ProgressReporter progressReporter) throws IOException {
        OutputStream outputStream = backupFile.openOutput();
        progressReporter.setTotal(measureBackupSize());
        writeZip(outputStream, progressReporter);
        outputStream.close();
    }

    /**
     * Plain restore: the file is read through a StageGroup holding the reporter and unpacked by
     * extractZip. The progress total is the backup file size and is left unset when that size is 0
     * or less.
     */
    public final void restore(BackupFile backupFile, File file, ProgressReporter progressReporter) throws IOException {
        InputStream inputStream = backupFile.openInput();
        long size = backupFile.size();
        if (size > 0) {
            progressReporter.setTotal(size);
        }
        StageGroup stageGroup = new StageGroup(inputStream, progressReporter);
        extractZip(stageGroup, file, progressReporter);
        stageGroup.close();
        inputStream.close();
    }

    /**
     * Deletes everything inside the directory without filtering, with the progress total set to
     * the recursive entry count; the directory itself stays. A non-directory argument is ignored.
     */
    public final void clearDirectory(File file, ProgressReporter progressReporter) {
        if (file.isDirectory()) {
            int count = countFiles(file, false);
            progressReporter.setTotal(count);
            deleteFiles(file, false, progressReporter);
        }
    }

    @SneakyThrows
    public final void copyDirectory(File source, File target, boolean filterManaged) {
        if (!target.exists()) {
            target.mkdir();
        }
        File[] files = source.listFiles();
        if (files != null) {
            int length = files.length;
            for (int i = 0; i < length; i++) {
                File child = files[i];
                String name = child.getName();
                // With filterManaged false every name is kept as is; otherwise names are mapped
                // through resolveName and null results are skipped together with their contents.
                String resolvedName = filterManaged ? this.storage.resolveName(name) : name;
                if (resolvedName != null) {
                    if (child.isDirectory()) {
                        copyDirectory(child, new File(target, resolvedName), filterManaged);
                    } else {
                        File destFile = new File(target, resolvedName);
                        try {
                            TrackBuffer.copyFile(child, destFile);
                        } catch (FileNotFoundException e) {
                            // Copy failures are rethrown as MigrationException carrying the
                            // original message and cause.
                            throw new MigrationException(e.getMessage(), e);
                        } catch (IOException e) {
                            throw new MigrationException(e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the backup, sets the progress total from its size when that size is positive, and
     * returns the byte count from verifyZipStream. A failure to open becomes READ_ERROR, and
     * errors while closing are ignored so they cannot replace the result or the thrown
     * BackupException.
     */
    public final long verifyBackup(BackupFile backupFile, ProgressReporter progressReporter) throws BackupException {
        InputStream inputStream;
        try {
            inputStream = backupFile.openInput();
        } catch (IOException e) {
            throw new BackupException(BackupErrorCode.READ_ERROR, e.getMessage(), e);
        }
        long size = backupFile.size();
        if (size > 0) {
            progressReporter.setTotal(size);
        }
        StageGroup stageGroup = new StageGroup(inputStream, progressReporter);
        try {
            return verifyZipStream(stageGroup, progressReporter);
        } finally {
            try {
                stageGroup.close();
                inputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Same as restore, but a DecryptStream sits between the StageGroup and the zip reader. The
     * streams are closed in reverse order of wrapping, also when extraction fails.
     */
    public final void restoreEncrypted(BackupFile backupFile, File file, ProgressReporter progressReporter) throws IOException {
        InputStream inputStream = backupFile.openInput();
        long size = backupFile.size();
        if (size > 0) {
            progressReporter.setTotal(size);
        }
        StageGroup stageGroup = new StageGroup(inputStream, progressReporter);
        DecryptStream decryptStream = new DecryptStream(stageGroup, 16);
        try {
            extractZip(decryptStream, file, progressReporter);
        } finally {
            decryptStream.close();
            stageGroup.close();
            inputStream.close();
        }
    }

    /**
     * Like clearDirectory, but only entries accepted by resolveName are counted and deleted, and a
     * null reporter is allowed.
     */
    public final void clearManagedFiles(File file, ProgressReporter progressReporter) {
        if (file.isDirectory()) {
            if (progressReporter != null) {
                progressReporter.setTotal(countFiles(file, true));
            }
            deleteFiles(file, true, progressReporter);
        }
    }

    /**
     * Each backup gets a fresh 16-byte random seed from SecureRandom for its EncryptStream. The
     * zip is written through that stream, which is closed before the file stream.
     */
    public final void backupEncrypted(BackupFile backupFile, ProgressReporter progressReporter) throws IOException {
        OutputStream outputStream = backupFile.openOutput();
        SecureRandom secureRandom = new SecureRandom();
        byte[] seed = new byte[16];
        secureRandom.nextBytes(seed);
        EncryptStream encryptStream = new EncryptStream(outputStream, seed);
        progressReporter.setTotal(measureBackupSize());
        writeZip(encryptStream, progressReporter);
        encryptStream.close();
        outputStream.close();
    }

    /**
     * Any IOException while opening or wrapping the stream becomes READ_ERROR. After that it
     * mirrors verifyBackup, with decryption inserted before the zip check.
     */
    public final long verifyEncrypted(BackupFile backupFile, ProgressReporter progressReporter) throws BackupException {
        StageGroup stageGroup;
        DecryptStream decryptStream;
        InputStream inputStream;
        try {
            inputStream = backupFile.openInput();
            stageGroup = new StageGroup(inputStream, progressReporter);
            decryptStream = new DecryptStream(stageGroup, 16);
        } catch (IOException e) {
            throw new BackupException(BackupErrorCode.READ_ERROR, e.getMessage(), e);
        }
        long size = backupFile.size();
        if (size > 0) {
            progressReporter.setTotal(size);
        }
        try {
            return verifyZipStream(decryptStream, progressReporter);
        } finally {
            try {
                decryptStream.close();
                stageGroup.close();
                inputStream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
