package cn.evranex.adsdk;

import android.view.animation.Animation;

final class HideViewAnimationListener implements Animation.AnimationListener {
	private AdPopupController hub;

	HideViewAnimationListener(AdPopupController webViewHub) {
		this.hub = webViewHub;
	}

	/**
	 * 8 is View.GONE. The overlay is hidden once the hide animation ends.
	 */
	public final void onAnimationEnd(Animation animation) {
		this.hub.shadowOverlay.setVisibility(8);
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
