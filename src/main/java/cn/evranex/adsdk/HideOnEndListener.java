package cn.evranex.adsdk;

import android.view.View;
import android.view.animation.Animation;

/**
 * At the end of the side panel's fade-out the panel is GONE, so the next tap shows it again.
 */
final class HideOnEndListener implements Animation.AnimationListener {
	private BrowserDialog dialog;

	HideOnEndListener(BrowserDialog dialog) {
		this.dialog = dialog;
	}

	public final void onAnimationEnd(Animation animation) {
		// The panel can be null by the time the fade ends; the end of the fade is then ignored.
		if (this.dialog.controller.sidePanel != null) {
			this.dialog.controller.sidePanel.setVisibility(View.GONE);
		}
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
