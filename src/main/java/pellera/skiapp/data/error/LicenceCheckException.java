package pellera.skiapp.data.error;

/**
 * Failure of the licence check reported to the title screen.
 */
public class LicenceCheckException extends Exception {

	private static final long serialVersionUID = 1L;

}
