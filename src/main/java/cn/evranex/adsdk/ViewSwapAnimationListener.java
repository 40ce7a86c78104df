/*
 * When an animation ends, posts a SwapViewRunnable with the old and new banners to the
 * CaseeAdView. That runnable removes the old banner and calls showWithFlip after the callback has
 * returned. adView is package-visible because the runnable reads it through this listener.
 */
package cn.evranex.adsdk;

import android.view.animation.Animation;

final class ViewSwapAnimationListener implements Animation.AnimationListener {
	final CaseeAdView adView;
	private final AdBannerView oldView;
	private final AdBannerView newView;

	ViewSwapAnimationListener(CaseeAdView adView, AdBannerView oldView, AdBannerView newView) {
		this.adView = adView;
		this.oldView = oldView;
		this.newView = newView;
	}

	public final void onAnimationEnd(Animation animation) {
		this.adView.post(new SwapViewRunnable(this, this.oldView, this.newView));
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
