package app.ads;

class FinishRunnable implements Runnable {
	final AdLoader loader;
	
	FinishRunnable(AdLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public void run() {
		loader.activity.finish();
	}
}
