/*
 * Runnable that VoiceAnnouncer.onInit posts after setup; it applies the announcing state with the
 * spoken message, or turns it off when the engine is not ready.
 */
package pellera.skiapp;

final class VoiceRepeatTask implements Runnable {
    private VoiceAnnouncer owner;

    VoiceRepeatTask(VoiceAnnouncer owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.setAnnounceState(owner.ttsReady, true);
    }
}
