package app.ads;

import android.content.Intent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class CheckRunnable implements Runnable {
	final LauncherActivity launcher;
	
	CheckRunnable(LauncherActivity launcher) {
		this.launcher = launcher;
	}
	
	@Override
	public void run() {
		try {
			// Ask the server whether the ad screen should be shown
			URL url = new URL("http://ads.example/check");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			String responseString = launcher.readStream(conn.getInputStream());
            JSONObject responseObject = new JSONObject(responseString);
            if (!responseObject.getBoolean("active"))
                return;
			
			Intent i = new Intent(launcher.getApplicationContext(), AdActivity.class);
			Thread.sleep(3000);
			
			launcher.startActivity(i);
			launcher.overridePendingTransition(0, 0);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
