package cn.evranex.adsdk;

import android.view.animation.Animation;

/**
 * Animation侦听器（用于接收Animation结束事件）
 */
final class AnimationResetListener implements Animation.AnimationListener
{
	private AdPopupController host;
	
	AnimationResetListener(AdPopupController owner)
	{
		host = owner;
	}
	
	@Override
	public final void onAnimationStart(Animation animation)
	{

	}

	@Override
	public final void onAnimationEnd(Animation animation)
	{
		// Sets AdBannerView.clickGuard back to false once the animation ends.
		AdBannerView.clickGuard = false;
	}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{

	}
}
