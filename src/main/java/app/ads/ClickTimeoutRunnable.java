package app.ads;

import android.content.Intent;
import android.net.Uri;

/**
 * Runs 10 s after a click: when no store link was reached by then, the click URL opens in a view,
 * so the click still lands.
 */
class ClickTimeoutRunnable implements Runnable {
	final ClickListener clickListener;
	final String clickUrl;

	ClickTimeoutRunnable(ClickListener clickListener, String clickUrl) {
		this.clickListener = clickListener;
		this.clickUrl = clickUrl;
	}

	@Override
	public void run() {
		if (clickListener.clickDuration == 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			clickListener.loader.activity.getApplicationContext().startActivity(intent);
		}
	}
}
