/*
 * Calls AdBannerView.refreshAd on this handler's thread when message 0 arrives. Case 0 falls into
 * default, which only returns, and every other code is ignored.
 */
package cn.evranex.adsdk;

import android.os.Handler;
import android.os.Message;

final class AdRefreshHandler extends Handler {
	private AdBannerView owner;

	AdRefreshHandler(AdBannerView owner) {
		this.owner = owner;
	}

	public final void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			owner.refreshAd();
		default:
			return;
		}
	}
}
