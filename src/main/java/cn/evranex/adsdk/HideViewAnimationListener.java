/*
 * Ties the end of a hide animation to the controller's shadow overlay. Setting it to GONE, not
 * INVISIBLE, also frees its layout space. Start and repeat callbacks do nothing.
 */
package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

final class HideViewAnimationListener implements Animation.AnimationListener {
	private AdPopupController hub;

	HideViewAnimationListener(AdPopupController webViewHub) {
		this.hub = webViewHub;
	}

	/**
	 * The overlay is hidden once the hide animation ends.
	 */
	public final void onAnimationEnd(Animation animation) {
		this.hub.shadowOverlay.setVisibility(View.GONE);
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
