/*
 * Robolectric tests that click ads through the SDK and check what follows: the started intent, the
 * URL the in-app browser loads, a toast, a saved APK or the requests logged by a local HTTP
 * server. setUp starts that server and points the JVM's proxy at it, mounts external storage,
 * grants the network-state permission, builds MainActivity and records the screen size. Each test
 * builds an ad with ad(), clicks it through click() or the banner view, then drives the
 * controller's dialog and WebView by hand. count() reads the server's request log to check the
 * reports. tearDown stops the banner's refresh and the server.
 */
package cn.evranex.adsdk;

import static com.example.adhost.ExampleLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adplatform.AdPlatformStub;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebViewClient;

import com.example.adhost.MainActivity;
import com.example.adhost.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Clicking an ad, the in-app browser, its app list and the APK download. */
@RunWith(RobolectricTestRunner.class)
public class ClickTest {
	/**
	 * Local HTTP server made fresh for each test; its received() log is what count() searches.
	 */
	AdPlatformStub stub;
	Activity activity;
	Application app;
	/**
	 * Host layout's banner view, handed to every controller; tearDown clears its shown flag and
	 * stops its refresh.
	 */
	CaseeAdView banner;
	/**
	 * Screen size in pixels; the browser tests place their taps as fractions of these.
	 */
	int width, height;
	/** A new ad id for each test, so that a late report of an earlier test is not counted. */
	String id = String.valueOf(System.nanoTime() % 1000000);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS pick a free port, and proxyThisJvm publishes that port as system
		// properties, so it runs before the activity is built and can make requests.
		stub = new AdPlatformStub(0);
		stub.proxyThisJvm();
		// Downloads are written under the external storage directory, so storage starts mounted;
		// the last test switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// Granted up front; the toast test takes the permission away by dropping it from the
		// manifest's requested list instead.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		banner = activity.findViewById(R.id.banner);
		width = activity.getResources().getDisplayMetrics().widthPixels;
		height = activity.getResources().getDisplayMetrics().heightPixels;
		// The guard is a static flag, so it is cleared here; click() clears it again before each
		// click so one test can click several times.
		AdBannerView.clickGuard = false;
	}

	@After
	public void tearDown() {
		banner.shown = false;
		banner.stopRefresh();
		stub.stop();
	}

	/**
	 * Builds an AdInfo from JSON text: target becomes adurl, pName and secondUrl pass through, and
	 * adid and the click report URL carry this test's id. The arguments are pasted in unescaped,
	 * so they must contain no quote. For example, ad("tel:10086", "", "") gives an ad whose adurl
	 * is tel:10086, with an empty pName and secondUrl.
	 */
	AdInfo ad(String target, String pName, String secondUrl) {
		return AdInfo.fromJson(activity, "{\"ulogo\":\"http://img.adserver.example/img/a.png\",\"adtext1\":\"t\",\"adurl\":\"" + target
				+ "\",\"url\":\"http://wap.adserver.example/mo/click.ad?adid=" + id + "\",\"adid\":\"" + id + "\",\"asq\":\"a\",\"ssq\":\"s\",\"pName\":\""
				+ pName + "\",\"secondUrl\":\"" + secondUrl + "\"}");
	}

	/**
	 * Clicks with a null View, then uses a condition that never holds as a 300 ms pause so the
	 * click's asynchronous work can happen before the caller asserts.
	 */
	AdPopupController click(AdInfo ad) throws Exception {
		AdBannerView.clickGuard = false;
		AdPopupController controller = new AdPopupController(activity, ad, banner);
		controller.onClick(null);
		waitFor(() -> false, 300);
		return controller;
	}

	/**
	 * Last URL the controller's WebView was asked to load, as recorded by Robolectric's shadow.
	 */
	String loaded(AdPopupController c) {
		return shadowOf(c.webView).getLastLoadedUrl();
	}

	/**
	 * Each call takes the oldest started intent off the application's queue, so tests read intents
	 * in the order they were started.
	 */
	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * Counts logged requests that contain part anywhere. For id 42, the redirect
	 * "clicked.ad?adid=42" does not contain "click.ad?adid=42", so report and redirect are counted
	 * apart. The trailing "&" that some callers add stops id 42 from matching adid=421.
	 */
	int count(String part) {
		int n = 0;
		for (String r : stub.received()) {
			n += r.contains(part) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Sends a MotionEvent straight to the dialog's onTouchEvent, with down and event time 0 and no
	 * meta state, then pauses 100 ms.
	 */
	void touch(Dialog dialog, int action, int x, int y) throws Exception {
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		waitFor(() -> false, 100);
	}

	void tap(Dialog dialog, int x, int y) throws Exception {
		touch(dialog, MotionEvent.ACTION_DOWN, x, y);
		touch(dialog, MotionEvent.ACTION_UP, x, y);
	}

	/** Leaves the host manifest's permissions without the named one. */
	void withoutPermission(String permission) {
		// Edits Robolectric's mutable copy of the host's package info. List.remove drops only the
		// first matching entry, and a name that is not listed leaves the list unchanged.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		List<String> kept = new ArrayList<String>(Arrays.asList(info.requestedPermissions));
		kept.remove(permission);
		info.requestedPermissions = kept.toArray(new String[0]);
	}

	@Test
	public void bannerClickOpensTheBrowserAndReportsTheClick() throws Exception {
		// All four placeholders are expected to be replaced: aid by the ad id, sid by the tracking
		// id, and ssq and asq by the "s" and "a" that ad() sets. With id 42, the URL becomes
		// p?aid=42&sid=<tracking id>&ssq=s&asq=a.
		AdInfo info = ad("http://www.adsite.example/p?aid=$(aid)&sid=$(sid)&ssq=$(ssq)&asq=$(asq)", "", "");
		// Goes through the banner's own click path, where the other tests call the controller's
		// onClick directly.
		new AdBannerView(activity, info, banner).performClick();
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000));
		AdPopupController c = ((BrowserDialog) ShadowDialog.getLatestDialog()).controller;
		assertEquals("http://www.adsite.example/p?aid=" + id + "&sid=" + info.getTrackingId() + "&ssq=s&asq=a", loaded(c));
		assertTrue(c.rootLayout.getAnimation() instanceof TranslateAnimation);
		WebViewClient client = shadowOf(c.webView).getWebViewClient();
		// The shadow WebView loads no pages, so the page events are fired by hand: the start is
		// expected to spin the loading view, and the finish to hide it.
		client.onPageStarted(c.webView, loaded(c), null);
		assertTrue(c.loadingView.getAnimation() instanceof RotateAnimation);
		client.onPageFinished(c.webView, loaded(c));
		assertEquals(View.INVISIBLE, c.loadingView.getVisibility());
		// The server answers click.ad with a 302 to clicked.ad, so a single clicked.ad entry shows
		// that the report was sent and its redirect followed once.
		assertTrue(waitFor(() -> count("clicked.ad?adid=" + id) == 1, 5000));
		assertEquals(1, count("click.ad?adid=" + id + "&imei="));
	}

	@Test
	public void phoneSmsMailAndMapTargetsStartTheirIntents() throws Exception {
		// With CALL_PHONE in the manifest, tel: starts a direct call; once it is removed, the same
		// target falls back to the dialer with the number as data.
		click(ad("tel:10086", "", ""));
		assertEquals("android.intent.action.CALL", started().getAction());
		withoutPermission(Manifest.permission.CALL_PHONE);
		click(ad("tel:10086", "", ""));
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		click(ad("smsto:10086", "", ""));
		assertEquals(Intent.ACTION_SENDTO, started().getAction());
		click(ad("mailto:ads@adsite.example", "", ""));
		assertEquals("mailto:ads@adsite.example", started().getDataString());
		click(ad("geo:31.2,121.4", "", ""));
		assertEquals(Intent.ACTION_VIEW, started().getAction());
		// None of the five targets opens the browser, but each sends one click report.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(waitFor(() -> count("click.ad?adid=" + id + "&") == 5, 5000));
	}

	@Test
	public void webTargetTakesTheSecondUrlOnlyWhenItsAppIsMissing() throws Exception {
		// com.example.notes is not installed, so secondUrl is loaded with $(sid) filled in; the
		// host's own package counts as installed, so adurl is kept even though a secondUrl is
		// given.
		AdInfo missing = ad("http://www.adsite.example/a", "com.example.notes", "http://www.adsite.example/b?sid=$(sid)");
		assertEquals("http://www.adsite.example/b?sid=" + missing.getTrackingId(), loaded(click(missing)));
		AdInfo installed = ad("http://www.adsite.example/a", activity.getPackageName(), "http://www.adsite.example/b");
		assertEquals("http://www.adsite.example/a", loaded(click(installed)));
	}

	@Test
	public void apkAndWtaiTargetsSkipTheBrowser() throws Exception {
		// An .apk target is downloaded instead of browsed, into download/ under its last path
		// segment.
		click(ad("http://appstore.example/apk/app3.apk", "", ""));
		assertTrue(waitFor(() -> new File(Environment.getExternalStorageDirectory(), "download/app3.apk").exists(), 5000));
		click(ad("wtai://wp/mc;10010", "", ""));
		assertEquals("tel:10010", started().getDataString());
		assertNull(ShadowDialog.getLatestDialog());
		AdPopupController c = click(ad("http://www.adsite.example/w", "", ""));
		BrowserDialog dialog = c.dialog;
		// Inside the browser, a wtai link is consumed, starts the phone intent and closes the
		// dialog within about 200 ms.
		assertTrue(shadowOf(c.webView).getWebViewClient().shouldOverrideUrlLoading(c.webView, "wtai://wp/mc;10000"));
		assertEquals("tel:10000", started().getDataString());
		waitFor(() -> false, 200);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void browserButtonsAndBackKeyAct() throws Exception {
		AdPopupController c = click(ad("http://www.adsite.example/first", "", ""));
		BrowserDialog dialog = c.dialog;
		ShadowWebView web = shadowOf(c.webView);
		// Two history entries give goBack and goForward somewhere to move.
		web.pushEntryToHistory(c.clickUrl);
		web.pushEntryToHistory("http://www.adsite.example/second");
		// The toolbar sits along the bottom edge in sixths; k * width / 6 + 5 taps just inside
		// slot k. On a 480 px screen that is 85 (back), 165 (forward), 245 (reload) and 325 (open
		// outside), with close at 405; slot 0 at x = 5 is the intro logo.
		int y = height - 5;
		tap(dialog, width / 6 + 5, y);
		assertEquals(1, web.getGoBackInvocations());
		tap(dialog, 2 * width / 6 + 5, y);
		assertEquals(1, web.getGoForwardInvocations());
		tap(dialog, 3 * width / 6 + 5, y);
		assertEquals(1, web.getReloadInvocations());
		tap(dialog, 4 * width / 6 + 5, y);
		Intent open = started();
		// The open-outside button is expected to fire a SEARCH intent whose query is the click
		// URL.
		assertEquals("android.intent.action.SEARCH", open.getAction());
		assertEquals(c.clickUrl, open.getStringExtra("query"));
		// The back key is consumed by the dialog and counts as a second goBack.
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(2, web.getGoBackInvocations());
		// A lone ACTION_DOWN on the close slot is enough: closing starts at once with an exit
		// animation, and the dialog goes away later.
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5 * width / 6 + 5, y, 0));
		assertTrue(c.isClosing);
		assertTrue(c.rootLayout.getAnimation() instanceof TranslateAnimation);
		assertTrue(waitFor(() -> !dialog.isShowing(), 3000));
		assertFalse(AdBannerView.browserActive);
	}

	@Test
	public void secondClickWithinThreeSecondsIsIgnored() throws Exception {
		AdInfo info = ad("http://www.adsite.example/once", "", "");
		// Two controllers for the same ad are clicked back to back without clearing the guard, so
		// only the first may open a dialog and report.
		AdPopupController first = new AdPopupController(activity, info, banner);
		AdPopupController second = new AdPopupController(activity, info, banner);
		first.onClick(null);
		second.onClick(null);
		waitFor(() -> false, 1500);
		assertNull(second.dialog);
		assertEquals(1, count("click.ad?adid=" + id + "&"));
	}

	@Test
	public void missingPermissionShowsTheToast() throws Exception {
		// Without the network-state permission in the manifest, the click is expected to show this
		// toast and open no dialog.
		withoutPermission(Manifest.permission.ACCESS_NETWORK_STATE);
		AdPopupController c = click(ad("http://www.adsite.example/p", "", ""));
		assertNull(c.dialog);
		assertEquals("请您查看最新的文档添加新的权限列表!", ShadowToast.getTextOfLatestToast());
	}

	/** Clicks an ad, finishes its page as the WebView would and taps the intro logo. */
	AdPopupController openSidePanel() throws Exception {
		AdPopupController c = click(ad("http://www.adsite.example/apps", "", ""));
		// Finishing the page by hand is what brings the app list; the test then expects the five
		// apps the server lists and a fading intro logo before tapping it in the bottom-left
		// corner.
		shadowOf(c.webView).getWebViewClient().onPageFinished(c.webView, c.clickUrl);
		assertTrue(waitFor(() -> c.dialog.shown, 5000));
		assertEquals(5, c.adList.size());
		assertTrue(c.introLogo.getAnimation() instanceof AlphaAnimation);
		tap(c.dialog, 5, height - 5);
		return c;
	}

	void swipeLeft(Dialog dialog) throws Exception {
		// A 50 px leftward drag at height - 100, from x = 200 to x = 150.
		touch(dialog, MotionEvent.ACTION_DOWN, 200, height - 100);
		touch(dialog, MotionEvent.ACTION_MOVE, 150, height - 100);
		touch(dialog, MotionEvent.ACTION_UP, 150, height - 100);
	}

	@Test
	public void finishedPageBringsTheAppListAndItsSidePanel() throws Exception {
		AdPopupController c = openSidePanel();
		BrowserDialog dialog = c.dialog;
		assertEquals(View.VISIBLE, c.sidePanel.getVisibility());
		StringBuilder texts = new StringBuilder();
		// Collects each TextView's text followed by "|"; the pattern requires the five titles in
		// server order, allowing other text between them.
		for (int i = 0; i < c.sidePanel.getChildCount(); i++) {
			View v = c.sidePanel.getChildAt(i);
			texts.append(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
		}
		assertTrue(texts.toString(), texts.toString().matches("Notes\\|.*Weather\\|.*Chess\\|.*Radio\\|.*Maps\\|.*"));
		swipeLeft(dialog);
		// One swipe moves to page 1 and shows both overlays; a tap there then downloads app2, the
		// second app.
		assertEquals(1, dialog.currentPage);
		assertEquals(View.VISIBLE, c.hiddenOverlay.getVisibility());
		assertEquals(View.VISIBLE, c.shadowOverlay.getVisibility());
		tap(dialog, 150, height - 100);
		assertTrue(waitFor(() -> count("GET http://appstore.example/apk/app2.apk") == 1, 5000));
	}

	@Test
	public void hiddenAndShownPanelDownloadsTheAppOnScreen() throws Exception {
		AdPopupController c = openSidePanel();
		BrowserDialog dialog = c.dialog;
		swipeLeft(dialog);
		// A tap near the top hides the panel and its shadow overlay.
		tap(dialog, 100, 50);
		assertTrue(waitFor(() -> c.sidePanel.getVisibility() == View.GONE, 2000));
		assertEquals(View.GONE, c.shadowOverlay.getVisibility());
		tap(dialog, 5, height - 5);
		// the panel shows its first page again, and the overlays, the tap and the next swipe follow it
		assertTrue(waitFor(() -> c.sidePanel.getVisibility() == View.VISIBLE && c.shadowOverlay.getVisibility() == View.VISIBLE, 2000));
		// Reopened, the panel is back on page 0: its tap downloads app1, app2 is not fetched, and
		// a swipe again reaches page 1.
		assertEquals(View.GONE, c.hiddenOverlay.getVisibility());
		tap(dialog, 150, height - 100);
		assertTrue(waitFor(() -> count("GET http://appstore.example/apk/app1.apk") == 1, 5000));
		assertEquals(0, count("app2.apk"));
		swipeLeft(dialog);
		assertEquals(1, dialog.currentPage);
	}

	/**
	 * True when the controller's installReceiver, compared by identity, is among the application's
	 * registered receivers.
	 */
	boolean registered(AdPopupController c) {
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() == c.installReceiver) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void apkDownloadIsSavedOnceInstalledAndWaitsForThePackage() throws Exception {
		AdPopupController c = new AdPopupController(activity, ad("http://www.adsite.example/p", "", ""), banner);
		String url = "http://appstore.example/apk/app1.apk";
		// Runs the downloader on this thread, so the file is written when run() returns; its
		// content is the server's body for that path.
		new ApkDownloader(c, url).run();
		File saved = new File(Environment.getExternalStorageDirectory(), "download/app1.apk");
		assertEquals("APK /apk/app1.apk", new String(Files.readAllBytes(saved.toPath())));
		waitFor(() -> false, 100);
		assertEquals("正在下载....", ShadowToast.getTextOfLatestToast());
		Intent install = started();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getPath(), install.getData().getPath());
		assertTrue(registered(c));
		// A second run for the same URL is expected to send no second request.
		new ApkDownloader(c, url).run();
		assertEquals(1, count(url));
		// A PACKAGE_ADDED broadcast is expected to unregister the receiver.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		assertTrue(waitFor(() -> !registered(c), 2000));

		AdPopupController waiting = new AdPopupController(activity, ad("http://www.adsite.example/p", "", ""), banner);
		// Installing an already saved file registers a receiver, which must be gone after the main
		// looper advances 10 minutes with no broadcast.
		AdPopupController.installApk(waiting, saved);
		assertTrue(registered(waiting));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertFalse(registered(waiting));
	}

	@Test
	public void webViewDownloadClosesTheBrowserAndNoCardIsToasted() throws Exception {
		AdPopupController c = click(ad("http://www.adsite.example/dl", "", ""));
		BrowserDialog dialog = c.dialog;
		// Fires the WebView's download listener as a page would, with a content length of 17.
		shadowOf(c.webView).getDownloadListener().onDownloadStart("http://appstore.example/apk/app4.apk", "", "", "", 17);
		assertTrue(waitFor(() -> new File(Environment.getExternalStorageDirectory(), "download/app4.apk").exists(), 5000));
		assertFalse(dialog.isShowing());
		// With storage removed, the downloader is expected to show this toast and request nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new ApkDownloader(c, "http://appstore.example/apk/app5.apk").run();
		waitFor(() -> false, 100);
		assertEquals("SD卡不存在....", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("app5.apk"));
	}
}
