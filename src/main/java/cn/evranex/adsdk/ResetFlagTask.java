package cn.evranex.adsdk;

import java.util.TimerTask;

final class ResetFlagTask extends TimerTask {
	private AdPopupController hub;

	ResetFlagTask(AdPopupController webViewHub) {
		this.hub = webViewHub;
	}

	/**
	 * Clears the click guard when the controller's handler runs it, 3 s after the click.
	 */
	public final void run() {
		AdBannerView.clickGuard = false;
	}
}
