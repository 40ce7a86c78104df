package cn.evranex.adsdk;

import java.util.TimerTask;

final class ResetFlagTask extends TimerTask {
	private AdPopupController hub;

	ResetFlagTask(AdPopupController webViewHub) {
		this.hub = webViewHub;
	}

	/**
	 * Clears the banner flag once the timer fires.
	 */
	public final void run() {
		AdBannerView.bannerFlag = false;
	}
}
