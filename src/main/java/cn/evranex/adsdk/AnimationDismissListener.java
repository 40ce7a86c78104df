package cn.evranex.adsdk;

import android.view.animation.Animation;

/**
 * Animation侦听器（用于接收Animation结束事件）
 */
final class AnimationDismissListener implements Animation.AnimationListener
{
	private AdPopupController host;
	
	AnimationDismissListener(AdPopupController owner)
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
	    // Dismisses the host dialog once the animation ends, but only if it is showing.
	    if(host.dialog != null && host.dialog.isShowing())
	    {
	    	host.dialog.dismiss();
	    }
	    
	    if (null != host.dialog)
	    {
	    	host.dialog.isShowing();
	    }
	}

	@Override
	public final void onAnimationRepeat(Animation animation)
	{

	}
}
