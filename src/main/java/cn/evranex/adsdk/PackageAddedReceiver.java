package cn.evranex.adsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ends the wait after installApk as soon as a package is added.
 */
final class PackageAddedReceiver extends BroadcastReceiver {
	private AdPopupController hub;

	PackageAddedReceiver(AdPopupController webViewHub) {
		this.hub = webViewHub;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// Sends the same message as the install timeout, so both end the wait the same way,
		// whichever package was added.
		this.hub.handler.sendEmptyMessage(AdPopupController.msgInstallTimeout);
	}
}
