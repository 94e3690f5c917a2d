package velrovia.pebble.pblcamera;

/**
 * Task that refreshes the camera resolutions (photo+video) entries.
 */
class ResolutionRefreshTask implements Runnable {
    /**
     * This is posted with runOnUiThread because refreshResolutionEntries changes preference views.
     */
    final PrefActivity activity;

    ResolutionRefreshTask(PrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshResolutionEntries();
    }
}
