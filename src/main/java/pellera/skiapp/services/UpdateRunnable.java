/*
 * Performs one periodic service tick: it updates the session timer, advances both feeders and the
 * announcer by 2500 ms, reports the time to the application, and then reposts itself through
 * scheduleUpdate.
 */
package pellera.skiapp.services;

import pellera.skiapp.StationaryTimer;

final class UpdateRunnable implements Runnable {
    private SkiAppService service;

    UpdateRunnable(SkiAppService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        long time = System.currentTimeMillis();
        StationaryTimer timer = (service.app != null ? service.app.getSessionTimer() : null);
        if (timer != null) {
            timer.updateStationary(time, 125000);
            timer.setStartMillis(time);
        }
        if (service.gpsFeeder != null) {
            service.gpsFeeder.onTick(2500);
        }

        if (service.shinFeeder != null) {
            service.shinFeeder.tick(2500);
        }

        service.recorder.announceIfDue();

        if (service.app != null) {
            service.app.notifyLocationTime(time);
        }
        // Reposting last keeps the loop going while running is set; once running is cleared, the
        // chain ends after this run.
        service.scheduleUpdate();
    }
}
