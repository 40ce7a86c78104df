/*
 * Loads one fixed URL into AdPopupController's WebView when run, so the load can be posted to the
 * thread that owns that WebView.
 */
package cn.evranex.adsdk;

final class UrlLoadRunnable implements Runnable {
	private AdPopupController hub;
	private final String mUrl;

	UrlLoadRunnable(AdPopupController hub, String url) {
		this.hub = hub;
		this.mUrl = url;
	}

	public final void run() {
		this.hub.webView.loadUrl(this.mUrl);
	}
}
