/*
 * Reports an ad on a background thread by calling its target URL with request parameters for the
 * host and ad view appended. A second parameter set, built without the view, is written as the
 * request body. Up to five 302 redirects are followed, each by opening a fresh connection to the
 * Location header, and nothing is written to those connections.
 */
package cn.evranex.adsdk;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;

final class PlatformNotifyThread extends Thread {
	private AdPopupController hub;

	PlatformNotifyThread(AdPopupController webViewHub) {
		super();
		this.hub = webViewHub;
	}

	@Override
	public final void run() {
		try {
			String targetUrl = this.hub.adInfo.getTargetUrl();
			
			// String.valueOf turns a null target URL into "null" instead of throwing.
			StringBuilder sb = new StringBuilder(String.valueOf(targetUrl)).append("&");
			
			String reqParams = AdFetcher.buildRequestParams(this.hub.hostContext, this.hub.adView);
			// Only spaces are escaped, as %20; every other character enters the URL as built.
			sb.append(reqParams.replaceAll(" ", "%20"));
			
			HttpURLConnection conn = AdFetcher.openAdConnection(this.hub.hostContext, sb.toString());
			Writer writer = null;
			try {
				OutputStream outputStream = conn.getOutputStream();
				writer = new BufferedWriter(new OutputStreamWriter(outputStream));
				String requestParams = AdFetcher.buildRequestParams(this.hub.hostContext, null);
				
				writer.write(requestParams);
				writer.flush();
				int responseCode = conn.getResponseCode();
				int retry = 0;
				// retry counts the follow-ups. After the fifth, a sixth 302 ends the loop without
				// another request.
				while (responseCode == 302) {
					if (retry < 5) {
						String url = conn.getHeaderField("Location");
						conn.disconnect();
						conn = AdFetcher.openAdConnection(this.hub.hostContext, url);
						responseCode = conn.getResponseCode();
						retry++;
					} else {
						break;
					}
				}
				Log.e("result","===============ok");
			} catch (Exception e) {
				Log.e("EXAMPLE-AD", e.getMessage(), e);
			} finally {
				try {
					if (writer != null) {
						writer.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only the last connection is disconnected here, since each earlier one was
				// disconnected inside the loop.
				if (conn != null) {
					conn.disconnect();
				}

			}
			// This is logged even when the inner block failed, because that failure was already
			// caught there.
			Log.d("EXAMPLE-AD", "notify platform successfully: ");
		} catch (Exception e) {
			Log.e("EXAMPLE-AD", e.getMessage(), e);
		}
	}

}
