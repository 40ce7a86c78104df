package cn.evranex.adsdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView侦听器
 */
final class AdWebViewClient extends WebViewClient
{
	/**
	 * The owning popup, whose views, flags and handler these callbacks read and update.
	 */
	private AdPopupController host;
	
	AdWebViewClient(AdPopupController owner)
	{
		host = owner;
	}
	
    @Override
    public final void onPageFinished(WebView view, String url)
    {
    	super.onPageFinished(view, url);
    	// 关闭加载动画
        if (host.loadingView != null)
        {
        	// Hides the view only when it is VISIBLE or GONE. A view that is already INVISIBLE
        	// keeps its animations.
        	if ((host.loadingView.getVisibility() == View.VISIBLE || host.loadingView.getVisibility() == View.GONE))
        	{
			    host.loadingView.clearAnimation();
			    host.introLogo.clearAnimation();
				host.loadingView.setVisibility(View.INVISIBLE);
        	}
		}

        // disableShow runs before the background loader starts, and browserActive is set for
        // AppListLoader to check.
        if (host.canShow)
		{
			host.webView.clearAnimation();
			
			AdPopupController.disableShow(host);
			
			AdBannerView.browserActive = true;
			
			AdPopupController.startBackgroundLoader(host);
		}
        
        AdPopupController.updateNavigationButtons(host);
    }
    
    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
    	super.onPageStarted(view, url, favicon);
    	
    	Log.e("result", "===" + url);

    	// 显示加载动画
        if (host.loadingView != null)
        {
			host.loadingView.setVisibility(View.VISIBLE);
	    	AdPopupController.startLoadingAnimation(host);
		}
        
        if(url.indexOf(".apk") != url.length()-4) // don't record the apk address
        	host.clickUrl = url;
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
    	boolean result = true;

		if (url.startsWith("wtai://wp/") && url.startsWith("wtai://wp/mc;"))
		{
			String telno = url.substring("wtai://wp/mc;".length());
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + telno));
		    host.hostContext.startActivity(intent);
		    host.handler.sendEmptyMessageDelayed(AdPopupController.msgCall, 0);
		}
		else
		{
		   // The default handler returns false, so the WebView loads the URL itself.
		   result = super.shouldOverrideUrlLoading(view, url);
		}
		
		return result;
    }
}
