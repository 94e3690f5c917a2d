/*
 * Calls the activity's probeCameraResolutions on whichever thread runs it.
 */
package velrovia.pebble.pblcamera;

class ResolutionProbeRunnable implements Runnable {

    final PrefActivity activity;

    ResolutionProbeRunnable(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.probeCameraResolutions();
    }

}
