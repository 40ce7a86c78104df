package cn.evranex.adsdk;

import android.webkit.DownloadListener;

final class DownloadStartListener implements DownloadListener
{
	private AdPopupController host;
	
	DownloadStartListener(AdPopupController owner)
	{
		host = owner;
	}
	
	@Override
	public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
    	// Every download is passed to the host. msgCall is sent only when canShow is set.
    	host.downloadInBackground(url);
    	
		if (host.canShow)
		{
   		 	host.handler.sendEmptyMessageDelayed(AdPopupController.msgCall, 0);
		}
	}
}
