package pellera.skiapp.lite;

import pellera.skiapp.SkiApplication;

/**
 * Application state for the lite version.
 */
public class GlobalStateLite extends SkiApplication {

	public GlobalStateLite() {
		// The lite application always passes these fixed arguments to the base application.
		super(0, true);
	}
}
