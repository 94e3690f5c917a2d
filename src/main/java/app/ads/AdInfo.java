package app.ads;

/**
 * The advertising id and whether ad tracking is limited.
 */
public class AdInfo {
	private final String id;
	private final boolean limitAdTrackingEnabled;

	AdInfo(String id, boolean limitAdTrackingEnabled) {
		this.id = id;
		this.limitAdTrackingEnabled = limitAdTrackingEnabled;
	}

	public String getId() {
		return id;
	}
}
