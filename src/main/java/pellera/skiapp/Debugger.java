package pellera.skiapp;

/**
 * Debug tools hook. It is installed only when debugTools is set, which this build never does, so
 * it installs nothing.
 */
final class Debugger {

	static void install(final SkiApplication app) {
		// no debug tools in this build
	}

}
