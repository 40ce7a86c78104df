/*
 * When an animation ends, posts a ContainerRemover for the given banner to the CaseeAdView's
 * uiHandler, so the next step runs after the callback returns. adView is package-visible and the
 * listener itself is handed to the remover.
 */
package cn.evranex.adsdk;

import android.view.animation.Animation;

final class ViewRemoveAnimationListener implements Animation.AnimationListener {
	final CaseeAdView adView;
	private final AdBannerView view;

	ViewRemoveAnimationListener(CaseeAdView adView, AdBannerView view) {
		this.adView = adView;
		this.view = view;
	}


	public final void onAnimationEnd(Animation animation) {
		this.adView.uiHandler.post(new ContainerRemover(this, this.view));
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
