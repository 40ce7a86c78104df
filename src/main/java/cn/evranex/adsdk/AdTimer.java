package cn.evranex.adsdk;

import android.content.Context;

import java.util.Timer;

/**
 * Background timer shared by the process; runs AdRefreshTask every AdConstants.unitMillis.
 */
final class AdTimer {
	private Timer timer;

	void start(Context context, String appId) {
		timer = new Timer(true);
		timer.schedule(new AdRefreshTask(this, context), 0, AdConstants.unitMillis);
	}
}
