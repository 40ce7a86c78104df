package cn.evranex.adsdk;

final class ViewTransitionRunnable implements Runnable {
	private ViewSwapCallbackListener listener;
	private final AdBannerView oldView;
	private final AdBannerView newView;

	ViewTransitionRunnable(ViewSwapCallbackListener l, AdBannerView o, AdBannerView n) {
		this.listener = l;
		this.oldView = o;
		this.newView = n;
	}

	/**
	 * As in SwapViewRunnable, ending in showWithFade. 8 is View.GONE.
	 */
	public final void run() {
		if (this.oldView != null) {
			this.oldView.setVisibility(8);
			this.listener.adView.removeView(this.oldView);
		}
		this.listener.adView.showWithFade(this.oldView, this.newView);
	}
}
