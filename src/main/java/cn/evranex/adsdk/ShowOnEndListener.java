package cn.evranex.adsdk;

import android.view.animation.Animation;

/**
 * At the end of the side panel's fade-in the page overlays match the current page again.
 */
final class ShowOnEndListener implements Animation.AnimationListener {
	private BrowserDialog dialog;

	ShowOnEndListener(BrowserDialog dialog) {
		this.dialog = dialog;
	}

	public final void onAnimationEnd(Animation animation) {
		// The indicators are brought in line with the current page only once the panel is fully
		// shown.
		this.dialog.updateIndicators();
	}

	public final void onAnimationRepeat(Animation animation) {
	}

	public final void onAnimationStart(Animation animation) {
	}
}
