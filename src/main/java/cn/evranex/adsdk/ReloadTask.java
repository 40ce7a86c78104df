package cn.evranex.adsdk;

import java.util.TimerTask;

/**
 * Timer的任务类，重复加载广告
 */
final class ReloadTask extends TimerTask
{	
	private CaseeAdView adView;
	
	ReloadTask(CaseeAdView view)
	{
		adView = view;
	}
	
	/**
	 * Runs on the Timer thread, so showAd is called off the UI thread on each repeat.
	 */
	@Override
	public final void run()
	{
		// 重复加载广告
		adView.showAd();
	}
}
