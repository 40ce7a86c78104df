/*
 * Finishes an indexed banner swap on the CaseeAdView's queue: the outgoing banner is hidden and
 * detached, then showWithScale brings in the new one at the given index. It reaches the container
 * only through the listener that created it.
 */
package cn.evranex.adsdk;

import android.view.View;

final class IndexedSwapViewRunnable implements Runnable {
	private IndexedSwapAnimationListener listener;
	private final AdBannerView oldView;
	private final AdBannerView newView;
	private final int index;

	IndexedSwapViewRunnable(IndexedSwapAnimationListener listener, AdBannerView oldView,
			AdBannerView newView, int index) {
		this.listener = listener;
		this.oldView = oldView;
		this.newView = newView;
		this.index = index;
	}

	/**
	 * As in SwapViewRunnable, but passes the index through. A null oldView skips the removal.
	 */
	public final void run() {
		if (this.oldView != null) {
			this.oldView.setVisibility(View.GONE);
			this.listener.adView.removeView(this.oldView);
		}
		// oldView is still passed after removal, so showWithScale receives either the detached
		// banner or null.
		this.listener.adView.showWithScale(this.oldView, this.newView, this.index);
	}
}
