package cn.evranex.adsdk;

import android.view.View;

/**
 * Hides the slid-out banner and removes it from the CaseeAdView.
 */
final class ContainerRemover implements Runnable {
	private ViewRemoveAnimationListener listener;
	private final AdBannerView view;

	ContainerRemover(ViewRemoveAnimationListener listener, AdBannerView view) {
		this.listener = listener;
		this.view = view;
	}

	/**
	 * Runs when the slide-out ends, so that only the new banner stays in the container.
	 */
	public final void run() {
		this.view.setVisibility(View.GONE);
		this.listener.adView.removeView(this.view);
	}
}
