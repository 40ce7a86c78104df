/*
 * When an animation ends, posts an IndexedSwapViewRunnable carrying the old view, new view and
 * index to the CaseeAdView's queue. The swap then runs after the animation callback has returned,
 * not inside it. adView is package-visible because the runnable reaches the container through this
 * listener.
 */
package cn.evranex.adsdk;

import android.view.animation.Animation;

final class IndexedSwapAnimationListener implements Animation.AnimationListener {
	final CaseeAdView adView;
	private final AdBannerView oldView;
	private final AdBannerView newView;
	private final int index;

	IndexedSwapAnimationListener(CaseeAdView adView, AdBannerView oldView, AdBannerView newView, int index) {
		this.adView = adView;
		this.oldView = oldView;
		this.newView = newView;
		this.index = index;
	}

	public final void onAnimationEnd(Animation animation) {
		this.adView.post(new IndexedSwapViewRunnable(this, this.oldView,
				this.newView, this.index));
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
