package pellera.skiapp.activities;

/** 
 *  Helper {@link Runnable} class which lets the title activity
 *  check its state and proceed.
 */
final class TitleRunnable implements Runnable {
    
    private TitleActivity activity;
    
    TitleRunnable(final TitleActivity theActivity) {
        activity = theActivity;
    }
    
    @Override
    public final void run() {
        // Wraps checkAndProceed so that it can be scheduled as a Runnable.
        activity.checkAndProceed();
    }
}
