package pellera.skiapp;

/**
 * Stand-in for the usage-analytics service, which is not built in. It is called only in debug
 * mode, which this build never enables, so it records nothing.
 */
public final class Analytics {

	public static void start(final SkiApplication app) {
		// no analytics backend in this build
	}

}
