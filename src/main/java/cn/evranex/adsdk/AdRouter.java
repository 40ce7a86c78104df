package cn.evranex.adsdk;

import android.content.Context;
import android.util.Log;

/**
 * Makes the background ad request for no view, when this package holds the shared request state
 * and the request is due.
 */
final class AdRouter {
	private static AdRouter instance;
	private final Context context;

	private AdRouter(Context ctx) {
		context = ctx;
	}

	/**
	 * Built with the first context passed in; contexts given in later calls are ignored.
	 */
	static synchronized AdRouter getInstance(Context ctx) {
		if (instance == null) {
			instance = new AdRouter(ctx);
		}
		return instance;
	}

	void startTimers() {
		// The claim is checked first. While another package holds a fresh claim, isRequestDue is
		// not read.
		if (LocalConfigStore.refreshIfStale(context) && LocalConfigStore.isRequestDue(context)) {
			AdInfo ad = AdFetcher.requestAd(context, null);
			if (ad != null) {
				// 预先缓存图标
				ad.getIcon();
			}
			// Saved even when no ad came back, so a failed request also waits the full interval.
			LocalConfigStore.saveCurrentTime();
			Log.i("CASEE-AD", "background request done.");
		}
	}
}
