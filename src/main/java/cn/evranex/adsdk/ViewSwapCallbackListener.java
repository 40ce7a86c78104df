/*
 * When an animation ends, posts a ViewTransitionRunnable built from this listener and the old and
 * new banners to the CaseeAdView's queue, so the next step runs after the callback returns rather
 * than inside it. Start and repeat are ignored, and adView is package-visible for the runnable to
 * reach.
 */
package cn.evranex.adsdk;

import android.view.animation.Animation;

final class ViewSwapCallbackListener implements Animation.AnimationListener {
	final CaseeAdView adView;
	private final AdBannerView oldView;
	private final AdBannerView newView;

	ViewSwapCallbackListener(CaseeAdView adView, AdBannerView oldView, AdBannerView newView) {
		this.adView = adView;
		this.oldView = oldView;
		this.newView = newView;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
		this.adView.post(new ViewTransitionRunnable(this, this.oldView,
				this.newView));
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {

	}

	@Override
	public final void onAnimationStart(Animation animation) {

	}

}
