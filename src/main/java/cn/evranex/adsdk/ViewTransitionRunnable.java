package cn.evranex.adsdk;

import android.view.View;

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
	 * As in SwapViewRunnable, ending in showWithFade.
	 */
	public final void run() {
		if (this.oldView != null) {
			this.oldView.setVisibility(View.GONE);
			this.listener.adView.removeView(this.oldView);
		}
		this.listener.adView.showWithFade(this.oldView, this.newView);
	}
}
