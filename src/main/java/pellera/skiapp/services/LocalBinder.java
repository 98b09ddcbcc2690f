/*
 * Wraps the running SkiAppService in a Binder so that a local client that binds can fetch the
 * service directly.
 */
package pellera.skiapp.services;

import android.os.Binder;

public final class LocalBinder extends Binder {
    private SkiAppService service;

    public LocalBinder(SkiAppService service) {
        super();
        this.service = service;
    }

    public final SkiAppService getService() {
        return service;
    }
}
