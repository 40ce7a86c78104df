package cn.evranex.adsdk;

import android.view.animation.Animation;

final class IndexedSwapAnimationListener implements Animation.AnimationListener {
	final CaseeAdView adView;
	private final AdBannerView oldView;
	private final AdBannerView newView;
	private final int index;

	IndexedSwapAnimationListener(CaseeAdView mAdView, AdBannerView oldV, AdBannerView newV, int i) {
		this.adView = mAdView;
		this.oldView = oldV;
		this.newView = newV;
		this.index = i;
	}

	/**
	 * Posts the swap along with the index at which newView is placed.
	 */
	public final void onAnimationEnd(Animation animation) {
		this.adView.post(new IndexedSwapViewRunnable(this, this.oldView,
				this.newView, this.index));
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
