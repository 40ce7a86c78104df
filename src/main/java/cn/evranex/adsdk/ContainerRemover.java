package cn.evranex.adsdk;

/**
 * Hides the slid-out banner and removes it from the CaseeAdView.
 */
final class ContainerRemover implements Runnable {
	private ViewRemoveAnimationListener listener;
	private final AdBannerView view;

	ContainerRemover(ViewRemoveAnimationListener l, AdBannerView v) {
		this.listener = l;
		this.view = v;
	}

	public final void run() {
		this.view.setVisibility(8);
		this.listener.adView.removeView(this.view);
	}
}
