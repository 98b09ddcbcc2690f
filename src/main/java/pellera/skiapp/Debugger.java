package pellera.skiapp;

/**
 * Stand-in for the debug tools, which are not built in. It is installed only when debugTools is
 * set, which this build never does, so it installs nothing.
 */
final class Debugger {

	static void install(final SkiApplication app) {
		// no debug tools in this build
	}

}
