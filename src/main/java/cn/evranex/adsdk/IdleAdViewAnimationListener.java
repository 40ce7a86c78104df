/*
 * Animation listener whose three callbacks are empty, so attaching it changes neither the
 * animation nor the CaseeAdView it holds.
 */
package cn.evranex.adsdk;

import android.view.animation.Animation;

final class IdleAdViewAnimationListener implements Animation.AnimationListener {

	private CaseeAdView adView;

	IdleAdViewAnimationListener(CaseeAdView adView) {
		this.adView = adView;
	}

	@Override
	public final void onAnimationEnd(Animation animation) {
	}

	@Override
	public final void onAnimationRepeat(Animation animation) {

	}

	@Override
	public final void onAnimationStart(Animation animation) {

	}
}
