package cn.evranex.adsdk;

import android.widget.RelativeLayout;

/**
 * Runs on the UI thread: builds the banner for the fetched ad and swaps it in.
 */
final class AddBannerTask implements Runnable {
	private final AdFetchThread thread;

	AddBannerTask(AdFetchThread thread) {
		this.thread = thread;
	}

	public final void run() {
		CaseeAdView adView = this.thread.adView;
		// Taken before currentView changes, so swapAd gets both banners; it is null for the first
		// ad.
		AdBannerView oldView = adView.currentView;
		AdBannerView newView = new AdBannerView(adView.getContext(), adView.currentAd, adView);
		// Added before the swap, so both banners sit in the container while the transition runs.
		adView.addView(newView, new RelativeLayout.LayoutParams(adView.getAdWidth(), adView.getAdHeight()));
		adView.currentView = newView;
		adView.swapAd(oldView, newView);
	}
}
