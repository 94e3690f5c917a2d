package app.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

class ClickListener implements View.OnClickListener {
	long clickStartTime;
	long clickDuration;
	String trackingUrl;
	final AdLoader loader;
	
	ClickListener(AdLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public void onClick(View v) {
		clickStartTime = System.currentTimeMillis();
		String clickUrl = "https://" + loader.activity.host +
				"/click?appid=" + loader.activity.appId + "&placementid=" + loader.activity.placementId +
				"&adid=" + loader.adId + "&advid=" + loader.advertisingId + "&androidid=" + loader.androidId;
		ClickWebViewClient viewClient = new ClickWebViewClient(this);
		// The delayed task runs on its own thread so it doesn't block the UI
		HandlerThread thread = new HandlerThread("http");
		thread.start();
		// Hand the click URL to a task that runs after 10 seconds
		new Handler(thread.getLooper()).postDelayed(new ClickTimeoutRunnable(this, clickUrl), 10000);

		WebView webView = new WebView(loader.activity.getApplicationContext());
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setUserAgentString(System.getProperty("http.agent"));
		webView.setWebViewClient(viewClient);
		webView.loadUrl(clickUrl);
		loader.activity.addContentView(webView, new ViewGroup.LayoutParams(0, 0));
		loader.activity.finish();
	}
}
