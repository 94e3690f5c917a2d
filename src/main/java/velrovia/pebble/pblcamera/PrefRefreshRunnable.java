package velrovia.pebble.pblcamera;

/**
 * Wraps probeCameraResolutions so it can run as a Runnable.
 */
class PrefRefreshRunnable implements Runnable {

    final PrefActivity activity;

    PrefRefreshRunnable(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.probeCameraResolutions();
    }

}
