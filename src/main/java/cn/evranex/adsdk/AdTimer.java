package cn.evranex.adsdk;

import android.content.Context;

import java.util.Timer;

/**
 * Background timer shared by the process; runs AdRefreshTask every AdConstants.unitMillis.
 */
final class AdTimer {
	void start(Context context, String appId) {
		// A daemon thread that never keeps the process alive. It runs once at once and then every
		// 30000 ms, and each call starts another Timer.
		new Timer(true).schedule(new AdRefreshTask(this, context), 0, AdConstants.unitMillis);
	}
}
