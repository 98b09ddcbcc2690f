/*
 * Defines two integer mode constants, 1 and 2, and groups them in a private array.
 */
package pellera.skiapp.modes;

public final class Mode {

    protected Mode() {
        // prevent instantiation of utility class
    }

    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;

    private static final int[] MODES = new int[]{
            MODE_FIRST,
            MODE_SECOND,
    };

}
