package app.ads;

import android.view.View;

class CloseListener implements View.OnClickListener {
	final AdActivity activity;
	
	CloseListener(AdActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
