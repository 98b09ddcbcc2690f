/*
 * Reports an unsupported data version, putting the given version and a fixed supported range in
 * its message.
 */
package pellera.skiapp.migrate.error;

public final class UnsupportedVersionException extends MigrationException {
	
	public UnsupportedVersionException(int binaryVersion) {
		super("Data backport unsupported, current version is " + binaryVersion + ", supported version range is [0:36]");
	}

}
