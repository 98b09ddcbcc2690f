/*
 * Checked exception signalling a failed migration, with an optional message and cause; the shown
 * warning and version exceptions extend it.
 */
package pellera.skiapp.migrate.error;

public  class MigrationException extends Exception {

	public MigrationException() {
	}

	public MigrationException(String detailMessage) {
		super(detailMessage);
	}

	public MigrationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MigrationException(Throwable throwable) {
		super(throwable);
	}
}
