/*
 * Timer task that, on each run, lets LocalConfigStore record the request state at most once per
 * unitMillis, then restarts AdRouter's timers when getInstance returns an instance.
 */
package cn.evranex.adsdk;

import android.content.Context;

import java.util.TimerTask;

final class AdRefreshTask extends TimerTask {
	private AdTimer owner;
	private final Context context;

	AdRefreshTask(AdTimer owner, Context context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public final void run() {
		LocalConfigStore.refreshPeriodically(context);
		AdRouter adRouter = AdRouter.getInstance(context);
		if (adRouter != null) {
			adRouter.startTimers();
		}
	}
}
