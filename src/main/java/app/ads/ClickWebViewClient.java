package app.ads;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ClickWebViewClient extends WebViewClient {
	final ClickListener clickListener;
	
	ClickWebViewClient(ClickListener listener) {
		clickListener = listener;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		System.out.println(url);
		if (url.contains("market://") || url.contains("https://play.google.com")) {
			// Open store links in the Play Store app
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage("com.android.vending");
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			view.getContext().startActivity(intent);
			clickListener.clickDuration = System.currentTimeMillis() - clickListener.clickStartTime;
		} else {
			url = url.replaceAll("\\{.*\\}", "");
			view.loadUrl(url);
		}
		// Handled here: the WebView loads nothing itself
		return true;
	}
}
