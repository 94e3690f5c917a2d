package app.ads;

import android.os.Bundle;

import java.io.InputStream;

import velrovia.pebble.pblcamera.PrefActivity;

/**
 * The launcher: the settings screen, which once created asks the ad server whether to show an ad.
 */
public class LauncherActivity extends PrefActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Thread(new CheckRunnable(this)).start();
	}

	String readStream(InputStream is) {
		return AdActivity.readStream(is);
	}
}
