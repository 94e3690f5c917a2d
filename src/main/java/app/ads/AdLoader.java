package app.ads;

import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader extends AsyncTask<String, Void, AdResult> {
	String adId;
	String advertisingId = "";
	String androidId = "";
 	private String adTitle;
	private String creativeUrl;
	private final ImageView imageView;
    private final ImageView clickView;
	final AdActivity activity;

	public AdLoader(AdActivity activity, ImageView imageView, ImageView clickView) {
		this.activity = activity;
		this.imageView = imageView;
        this.clickView = clickView;
	}

	@Override
	protected AdResult doInBackground(String... params) {
		try {
			androidId = Settings.Secure.getString(activity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			try {
				advertisingId = AdActivity.getAdvertisingInfo(activity.getApplicationContext()).getId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The server tells us which ad to show
			URL url = new URL("https://" + activity.host + "/ads?appid=" + activity.appId + "&placement=" + activity.placementId +
					"&androidid=" + androidId + "&advid=" + advertisingId);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			// Convert what's returned by the server to a String
			String responseString = AdActivity.readStream(conn.getInputStream());
			JSONArray ads = new JSONArray(responseString);
			
			JSONObject firstAd = null;
			boolean found = false;
			
			// Look for an ad whose app is not installed yet
			for (int k = 0; k < ads.length() && !found; k++) {
				JSONArray list = ads.getJSONObject(k).getJSONArray("list");
				for (int i = 0; i < list.length() && !found; i++) {
					firstAd = list.getJSONObject(i);
					try {
						activity.getPackageManager().getPackageInfo(firstAd.getString("packageName"), 0);
					} catch (PackageManager.NameNotFoundException e) {
						found = true;
					}
				}
			}
			if (!found)
				firstAd = null;
			String iconImageUrl = firstAd.getString("icon_url");
			adTitle = firstAd.getString("name");
			adId = firstAd.getString("adid");
			if (firstAd.has("creative"))
				creativeUrl = firstAd.getString("creative");
			
			AdResult result = new AdResult();
			String loadUrl = iconImageUrl;
			if (creativeUrl != null && !creativeUrl.isEmpty()) {
				result.useSecondary = true;
				loadUrl = creativeUrl;
			}

			List<JSONObject> jsonValues = new ArrayList<JSONObject>();
			JSONObject jsonObject = new JSONObject();
			jsonValues.add(jsonObject);
			jsonObject.put("appid", activity.appId);
			jsonObject.put("placementid", activity.placementId);
			jsonObject.put("adid", adId);
			jsonObject.put("advid", advertisingId);
			jsonObject.put("androidid", androidId);
			JSONArray jsonArray = new JSONArray(jsonValues);
			System.out.println(jsonArray.toString());
			url = new URL("https://" + activity.host + "/impression");
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(jsonArray.toString());
			writer.flush();  
			writer.close();  
			os.close();  
			int responseCode = conn.getResponseCode();
			System.out.println(responseCode);
			conn.disconnect();
			
			HttpURLConnection connection = (HttpURLConnection) new URL(loadUrl).openConnection();
			InputStream input = connection.getInputStream();
			result.bitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		activity.runOnUiThread(new FinishRunnable(this));

		return null;
	}

	@Override
	protected void onPostExecute(AdResult result) {
		super.onPostExecute(result);
		if (result != null) {
			ImageView targetImageView;
			if (!result.useSecondary) {
				imageView.setImageBitmap(result.bitmap);
				activity.titleView.setText(adTitle);
				targetImageView = clickView;
				activity.overlayLayout.setVisibility(View.VISIBLE);
				activity.overlayLayout.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_in));
			} else {
				targetImageView = activity.secondaryImage;
				activity.imageLayout.setVisibility(View.VISIBLE);
				activity.secondaryImage.setImageBitmap(result.bitmap);
				activity.imageLayout.startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_in));
			}
			targetImageView.setOnClickListener(new ClickListener(this));
		}
	}

}
