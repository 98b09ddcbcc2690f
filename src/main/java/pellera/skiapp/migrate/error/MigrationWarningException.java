/*
 * Migrator throws this subtype with collected warnings after writing all stages.
 */
package pellera.skiapp.migrate.error;

public final class MigrationWarningException extends MigrationException {

	public MigrationWarningException(String string) {
		super(string);
	}

	public MigrationWarningException() {
	}
}
