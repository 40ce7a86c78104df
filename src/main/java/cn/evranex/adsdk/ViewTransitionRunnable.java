/*
 * Removes the outgoing banner from the CaseeAdView and then shows the new one through
 * showWithFade.
 */
package cn.evranex.adsdk;

import android.view.View;

final class ViewTransitionRunnable implements Runnable {
	private ViewSwapCallbackListener listener;
	private final AdBannerView oldView;
	private final AdBannerView newView;

	ViewTransitionRunnable(ViewSwapCallbackListener listener, AdBannerView oldView, AdBannerView newView) {
		this.listener = listener;
		this.oldView = oldView;
		this.newView = newView;
	}

	/**
	 * As in SwapViewRunnable, ending in showWithFade.
	 */
	public final void run() {
		// oldView is null for the first banner, which is then only faded in.
		if (this.oldView != null) {
			this.oldView.setVisibility(View.GONE);
			this.listener.adView.removeView(this.oldView);
		}
		this.listener.adView.showWithFade(this.oldView, this.newView);
	}
}
