package cn.evranex.adsdk;

import android.view.animation.Animation;

final class ViewSwapAnimationListener implements Animation.AnimationListener {
	final CaseeAdView adView;
	private final AdBannerView oldView;
	private final AdBannerView newView;

	ViewSwapAnimationListener(CaseeAdView mAdView, AdBannerView old, AdBannerView n) {
		this.adView = mAdView;
		this.oldView = old;
		this.newView = n;
	}

	/**
	 * The swap is posted to the view so it runs after the animation callback finishes.
	 */
	public final void onAnimationEnd(Animation animation) {
		this.adView.post(new SwapViewRunnable(this, this.oldView, this.newView));
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
