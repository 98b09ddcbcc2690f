package pellera.skiapp.backup;

/**
 * Checked exception carrying a numeric code, such as a BackupErrorCode constant.
 */
public final class BackupException extends Exception {
    public final int errorCode;

    public BackupException(int errorCode) {
        this.errorCode = errorCode;
    }

    public BackupException(int i, String str, Throwable th) {
        super(str, th);
        this.errorCode = i;
    }

}
