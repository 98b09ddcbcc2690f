package pellera.skiapp.backup.engine;

/**
 * Error codes carried by BackupException when reading or verifying a backup.
 */
public final class BackupErrorCode {
	public static final int READ_ERROR = 1;
	public static final int NO_DATA = 2;
	public static final int WRONG_VERSION = 3;
	public static final int NOT_TERMINATED = 4;
}
