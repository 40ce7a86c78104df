/*
 * Finishes a flip swap on the CaseeAdView's queue after ViewSwapAnimationListener's animation
 * ends. The outgoing banner is hidden and detached, then showWithFlip brings in the new one. It
 * reaches the container through the listener's adView.
 */
package cn.evranex.adsdk;

import android.view.View;

final class SwapViewRunnable implements Runnable {
	private ViewSwapAnimationListener swapListener;
	private final AdBannerView oldView;
	private final AdBannerView newView;

	SwapViewRunnable(ViewSwapAnimationListener listener, AdBannerView oldView, AdBannerView newView) {
		this.swapListener = listener;
		this.oldView = oldView;
		this.newView = newView;
	}

	/**
	 * oldView may be null when nothing was showing before, and showWithFlip still runs.
	 */
	public final void run() {
		if (oldView != null) {
			this.oldView.setVisibility(View.GONE);
			this.swapListener.adView.removeView(this.oldView);
		}
		this.swapListener.adView.showWithFlip(this.oldView, this.newView);
	}
}
