package cn.evranex.adsdk;

final class SwapViewRunnable implements Runnable {
	private ViewSwapAnimationListener swapListener;
	private final AdBannerView oldView;
	private final AdBannerView newView;

	SwapViewRunnable(ViewSwapAnimationListener listener, AdBannerView o, AdBannerView n) {
		this.swapListener = listener;
		this.oldView = o;
		this.newView = n;
	}

	/**
	 * 8 is View.GONE. oldView may be null when nothing was showing before, and showWithFlip
	 * still runs.
	 */
	public final void run() {
		if (oldView != null) {
			this.oldView.setVisibility(8);
			this.swapListener.adView.removeView(this.oldView);
		}
		this.swapListener.adView.showWithFlip(this.oldView, this.newView);
	}
}
