/*
 * Fetches one ad off the UI thread for a CaseeAdView and writes the result back into that view's
 * fields. On failure it calls handleFetchFailure. On success it adopts any refresh interval sent
 * by the server, loads the icon on this thread, and then posts an AddBannerTask to the view's
 * uiHandler to show the banner.
 */
package cn.evranex.adsdk;

import android.util.Log;

final class AdFetchThread extends Thread {
	final CaseeAdView adView;

	AdFetchThread(CaseeAdView adView) {
		this.adView = adView;
	}

	public final void run() {
		this.adView.currentAd = AdFetcher.requestAd(this.adView.getContext(), this.adView);
		if (this.adView.currentAd == null) {
			this.adView.handleFetchFailure();
			// lastFetchResult changes only when an adListener is set, and after a failure it ends
			// as false whatever it held before.
			if (this.adView.adListener != null) {
				if (this.adView.lastFetchResult == null) {
					this.adView.lastFetchResult = false;
				} else if (this.adView.lastFetchResult) {
					this.adView.lastFetchResult = false;
				}
			}
			Log.i("EXAMPLE-AD", "cannot fetch ad.");
		} else {
			if (this.adView.adListener != null) {
				// After a success it ends as true whatever it held before.
				if ((this.adView.lastFetchResult != null) && (this.adView.lastFetchResult)) {
					if (this.adView.lastFetchResult) {
						this.adView.lastFetchResult = true;
					}
				} else {
					this.adView.lastFetchResult = true;
				}
			}
			Log.i("EXAMPLE-AD", "fetch an ad successfully.");
			// 更新时间设置
			if (this.adView.currentAd.getIt() > 0) {
				// A positive interval replaces the current one. For example, it = 30 while
				// refreshInterval is 60 sets 30 and restarts the schedule, and an equal value
				// leaves the running schedule alone.
				if (this.adView.refreshInterval != this.adView.currentAd.getIt()) {
					this.adView.refreshInterval = this.adView.currentAd.getIt();
					this.adView.stopRefresh();
					this.adView.scheduleRefresh(this.adView.refreshInterval);
				}

			} else {
				// -1 is AdInfo's value when "it" is missing or unparsable, and it restores
				// defaultRefreshInterval; 0 and other negative values leave the interval
				// unchanged.
				if (this.adView.currentAd.getIt() == -1) {
					if (this.adView.refreshInterval != this.adView.defaultRefreshInterval) {
						this.adView.refreshInterval = this.adView.defaultRefreshInterval;
						this.adView.stopRefresh();
						this.adView.scheduleRefresh(this.adView.refreshInterval);
					}
				}
			}
			// 获取广告的Icon
			this.adView.currentAd.getIcon();
			// The banner is added through uiHandler so that view changes run on that handler's
			// thread, not on this fetch thread.
			this.adView.uiHandler.post(new AddBannerTask(this));

		}
	}
}
