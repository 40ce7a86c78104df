package cn.evranex.adsdk;

import java.util.TimerTask;

/**
 * Timer的刷新任务类，完成广告数据的刷新
 */
final class RefreshTask extends TimerTask
{	
	private CaseeAdView adView;
	
	RefreshTask(CaseeAdView view)
	{
		adView = view;
	}
	
	/**
	 * Runs on the Timer thread, not the UI thread, and reloads the ad through showAd.
	 */
	@Override
	public final void run()
	{
		// 刷新广告
		adView.showAd();
	}
}
