package velrovia.pebble.pblcamera;

/**
 * Wraps refreshResolutionEntries so it can run as a Runnable.
 */
class PrefReloadRunnable implements Runnable {

    final PrefActivity activity;

    PrefReloadRunnable(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshResolutionEntries();
    }
}
