/*
 * Tests CaseeAdView and its helpers against an AdPlatformStub. It covers how a layout or
 * code-built view reads manifest meta-data and attributes, how banners are fetched, swapped and
 * laid out, and how refresh follows focus, visibility and the ad's own interval. It also covers
 * how AdFetcher builds requests and falls back to the WAP proxy, and how ImageCache caches images.
 * setUp starts the stub, mounts storage, grants network state and brings up MainActivity; every
 * view that may fetch goes into shown so tearDown stops it before the stub. waitFor from
 * ExampleLauncher supplies the clock.
 */
package cn.evranex.adsdk;

import static com.example.adhost.ExampleLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adplatform.AdPlatformStub;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.example.adhost.MainActivity;
import com.example.adhost.R;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
	/**
	 * A 32-character site id, the same value the host manifest's meta-data gives the layout
	 * banner, as layoutBannerReadsManifestAndAttributes checks.
	 */
	static final String SITE = "0123456789abcdef0123456789abcdef";
	AdPlatformStub stub;
	ActivityController<MainActivity> controller;
	Activity activity;
	/** Views that may still fetch: stopped after each test, so no fetch reaches the next one. */
	List<CaseeAdView> shown = new ArrayList<CaseeAdView>();

	@Before
	public void setUp() throws Exception {
		stub = new AdPlatformStub(0);
		stub.proxyThisJvm();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only network state is granted; location and phone state stay off unless a test grants
		// them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The layout's banner fetches once focused, so it is registered for tearDown too.
		shown.add((CaseeAdView) activity.findViewById(R.id.banner));
	}

	@After
	public void tearDown() {
		for (CaseeAdView view : shown) {
			// shown is reset as well, since visibilityFollowsItsRules shows that a view with shown
			// set starts a fetch when made visible.
			view.shown = false;
			view.stopRefresh();
		}
		stub.stop();
	}

	/** The host manifest's meta-data. */
	private Bundle meta() {
		// The package's meta-data as Robolectric holds it; changes made here are seen by views
		// built afterwards, which the bad appid, blank cid and test-mode cases rely on.
		return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
	}

	private int viewRequests() {
		int n = 0;
		for (String r : stub.received()) {
			// View requests carry &ver=; background ones do not.
			n += r.contains("SiteAd.ad") && r.contains("&ver=") ? 1 : 0;
		}
		return n;
	}

	/** A banner built in code as the host's content; stopped after the test. */
	private CaseeAdView codeView() {
		CaseeAdView view = new CaseeAdView(activity, SITE);
		shown.add(view);
		activity.setContentView(view);
		return view;
	}

	/** Starts one fetch on the view and waits until it has ended. */
	private void fetch(CaseeAdView view) throws Exception {
		// The banner before the fetch, to tell below whether a new one replaced it.
		AdBannerView before = view.currentView;
		view.showAd();
		// swapping stays true for the whole fetch and clears whether or not an ad came, as the
		// failed-fetch test shows.
		assertTrue(waitFor(() -> !view.swapping, 10000));
		// A failed fetch leaves currentView unchanged, so this wait then just times out after 500
		// ms.
		waitFor(() -> view.currentView != before, 500);
	}

	@Test
	public void layoutBannerReadsManifestAndAttributes() {
		CaseeAdView view = activity.findViewById(R.id.banner);
		assertEquals(SITE, CaseeAdView.getAppId());
		// Read from the cid meta-data, whose blank value falls back to casee in
		// blankCidFallsBackToCasee.
		assertEquals("example", CaseeAdView.getChannelId());
		assertFalse(CaseeAdView.isTesting());
		assertEquals(15000, view.refreshInterval);
		assertEquals(15000, view.defaultRefreshInterval);
		assertEquals(0xFFFFFFFF, view.getTextColor());
		assertEquals(0xFF1A237E, view.getBackgroundColor());
		assertFalse(view.isVertical());
	}

	@Test
	public void badSiteIdOrIntervalIsLoggedInLayoutsAndThrownInCode() {
		// A bad site id throws from the code constructor, while in a layout below it is only
		// logged and the view still gets its uiHandler.
		assertThrows(IllegalArgumentException.class, () -> new CaseeAdView(activity, "short"));
		ViewGroup views = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.intervals, null);
		assertEquals(30000, ((CaseeAdView) views.getChildAt(0)).defaultRefreshInterval);
		// the default interval drives the timer, and the attributes after the interval are still read
		assertEquals(30000, ((CaseeAdView) views.getChildAt(0)).refreshInterval);
		assertEquals(0xFF00FF00, ((CaseeAdView) views.getChildAt(0)).getTextColor());
		assertEquals(900000, ((CaseeAdView) views.getChildAt(1)).defaultRefreshInterval);
		assertEquals(30000, ((CaseeAdView) views.getChildAt(2)).defaultRefreshInterval);
		meta().putString("cn.evranex.adsdk.appid", "short");
		// Inflating main again after the meta-data change builds a banner with the bad id;
		// inflation must not throw.
		CaseeAdView badId = (CaseeAdView) ((ViewGroup) LayoutInflater.from(activity).inflate(R.layout.main, null)).getChildAt(0);
		assertEquals("short", CaseeAdView.getAppId());
		assertNotNull(badId.uiHandler);
	}

	@Test
	public void blankCidFallsBackToCasee() {
		// Whitespace only counts as blank.
		meta().putString("cn.evranex.adsdk.cid", "  ");
		new CaseeAdView(activity, SITE);
		assertEquals("casee", CaseeAdView.getChannelId());
	}

	@Test
	public void testModeAsksForTheTestAd() throws Exception {
		meta().putBoolean("cn.evranex.adsdk.istesting", true);
		CaseeAdView view = (CaseeAdView) ((ViewGroup) LayoutInflater.from(activity).inflate(R.layout.main, null)).getChildAt(0);
		shown.add(view);
		view.startRefresh();
		view.stopRefresh();
		fetch(view);
		assertEquals("Test ad", view.getAdData().getAdText());
		// Test mode sends m=test, where the focused banner's request has an empty m.
		assertTrue(stub.received().toString().contains("&m=test&s="));
	}

	@Test
	public void focusedBannerFetchesAndSwapsInTheServersAds() throws Exception {
		CaseeAdView view = activity.findViewById(R.id.banner);
		controller.windowFocusChanged(true);
		// Focus alone starts the first fetch; 10 s bounds it.
		assertTrue(waitFor(() -> view.currentView != null, 10000));
		AdBannerView first = view.currentView;
		// The first TextView found depth first in the banner, which is the ad text.
		String text = ((TextView) find(first, TextView.class)).getText().toString();
		assertEquals(view.getAdData().getAdText(), text);
		String request = null;
		for (String r : stub.received()) {
			// Keeps the last view request, those being the ones with &ver=.
			request = r.contains("&ver=") ? r : request;
		}
		// The request must carry the site id with an empty m, the manifest's channel, the host
		// package, an auth token, a height of 48 and the uid cookie; the request itself is the
		// failure message.
		assertTrue(request, request.contains("&m=&s=" + SITE) && request.contains("cid=example") && request.contains("&pa=com.example.adhost")
				&& request.contains("&auth=") && request.contains("&h=48&w=") && request.contains("cookie: caseeuid="));
		assertInside(view);
		// A different banner must follow within 20 s, above the layout's 15 s interval.
		assertTrue(waitFor(() -> view.currentView != first, 20000));
		// After the swap only the new banner remains, and it is visible.
		assertTrue(waitFor(() -> view.getChildCount() == 1 && view.getChildAt(0) == view.currentView
				&& view.currentView.getVisibility() == View.VISIBLE, 5000));
	}

	@Test
	public void verticalBannerLaysItsViewsOutInsideItsBounds() throws Exception {
		activity.setContentView(R.layout.vertical);
		CaseeAdView view = activity.findViewById(R.id.banner);
		shown.add(view);
		// The vertical layout measures to a 48 by 200 banner, which is waited for before fetching.
		assertTrue(waitFor(() -> view.getAdWidth() == 48 && view.getAdHeight() == 200, 2000));
		view.startRefresh();
		view.stopRefresh();
		fetch(view);
		assertInside(view);
	}

	/** Once laid out, the shown banner's icon is as large as the banner is thick, and every view lies inside the container. */
	private static void assertInside(CaseeAdView view) throws Exception {
		// Waits for layout to settle and the banner to have a width before checking positions.
		assertTrue(waitFor(() -> !view.isLayoutRequested() && view.currentView.getWidth() > 0, 2000));
		View icon = ((ViewGroup) view.currentView).getChildAt(0);
		// The icon matches the thinner side: 48 in the horizontal banner and in the 48 by 200
		// vertical one.
		assertEquals(Math.min(view.getWidth(), view.getHeight()), icon.getWidth());
		assertInside(view.currentView, 0, 0, view);
	}

	private static void assertInside(View v, int left, int top, CaseeAdView container) {
		// left and top carry the ancestors' offsets, so l and t are positions in the container;
		// e.g. a text at 48,0 in a banner at 0,0 is at 48,0.
		int l = left + v.getLeft(), t = top + v.getTop();
		assertTrue(v + " at " + l + "," + t + " " + v.getWidth() + "x" + v.getHeight(),
				l >= 0 && t >= 0 && l + v.getWidth() <= container.getWidth() && t + v.getHeight() <= container.getHeight());
		// Recurses into every child with the accumulated offset, so any descendant outside the
		// container fails.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			assertInside(((ViewGroup) v).getChildAt(i), l, t, container);
		}
	}

	/**
	 * Depth first, returning the first match or null, where ExampleLauncher.find collects them
	 * all.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void failedFetchLeavesTheViewAbleToFetchAgain() throws Exception {
		CaseeAdView view = codeView();
		view.startRefresh();
		view.stopRefresh();
		// Both proxy settings point at port 1, where nothing answers, so this fetch fails.
		System.setProperty("http.proxyPort", "1");
		System.setProperty("adsdk.wapProxyPort", "1");
		fetch(view);
		// A failed fetch leaves no banner.
		assertNull(view.currentView);
		// With the proxy back on the stub, the same view must fetch successfully again.
		stub.proxyThisJvm();
		fetch(view);
		assertNotNull(view.currentView);
	}

	@Test
	public void adIntervalReplacesTheDefaultAndMinusOneRestoresIt() throws Exception {
		CaseeAdView view = codeView();
		view.startRefresh();
		int changes = 0;
		// Up to four fetches, stopping once the interval has changed twice.
		for (int i = 0; i < 4 && changes < 2; i++) {
			int before = view.refreshInterval;
			fetch(view);
			int it = view.getAdData().getIt();
			// A positive it from the ad becomes the interval, otherwise the code-built view's
			// 30000 default is restored; e.g. it 20000 gives 20000 and -1 gives 30000.
			assertEquals(it > 0 ? it : 30000, view.refreshInterval);
			if (view.refreshInterval != before) {
				// the ad that changed the interval stays for the new interval: no fetch comes soon after
				int requests = viewRequests();
				waitFor(() -> false, 1500);
				assertEquals(requests, viewRequests());
				changes++;
			}
		}
		assertEquals(2, changes);
	}

	@Test
	public void lostFocusStopsTheRefreshTimer() throws Exception {
		CaseeAdView view = activity.findViewById(R.id.banner);
		controller.windowFocusChanged(true);
		// Focus is lost right after it is gained, and no view request and no banner may follow.
		controller.windowFocusChanged(false);
		int before = viewRequests();
		waitFor(() -> false, 2500);
		assertEquals(before, viewRequests());
		assertNull(view.currentView);
	}

	@Test
	public void visibilityFollowsItsRules() throws Exception {
		CaseeAdView view = codeView();
		// With shown true, turning VISIBLE starts a fetch at once while INVISIBLE does not.
		view.shown = true;
		view.setVisibility(View.INVISIBLE);
		assertFalse(view.swapping);
		view.setVisibility(View.VISIBLE);
		assertTrue(view.swapping);
		assertTrue(waitFor(() -> view.currentView != null && !view.swapping, 10000));
		// GONE hides the banner and makes the container's background transparent; VISIBLE brings
		// back both, black here for a code-built view.
		view.setVisibility(View.GONE);
		assertEquals(View.GONE, view.currentView.getVisibility());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) view.getBackground()).getColor());
		view.setVisibility(View.VISIBLE);
		assertEquals(View.VISIBLE, view.currentView.getVisibility());
		assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
	}

	@Test
	public void heightFollowsDensity() {
		// At a 320 px width and unspecified height the view measures 24, 48 and 72 px tall at
		// ldpi, mdpi and hdpi, and its text size is 13 only at ldpi.
		String[] qualifiers = { "ldpi", "mdpi", "hdpi" };
		int[] heights = { 24, 48, 72 };
		float[] textSizes = { 13, 18, 18 };
		for (int i = 0; i < qualifiers.length; i++) {
			RuntimeEnvironment.setQualifiers(qualifiers[i]);
			CaseeAdView view = new CaseeAdView(RuntimeEnvironment.getApplication(), SITE);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			assertEquals(heights[i], view.getMeasuredHeight());
			assertEquals(textSizes[i], view.getTextSize(), 0);
		}
		// Still at hdpi, a fixed 40 px height is kept and the text size drops to 13, as at ldpi's
		// 24 px.
		CaseeAdView capped = new CaseeAdView(RuntimeEnvironment.getApplication(), SITE);
		capped.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
		capped.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(40, capped.getMeasuredHeight());
		assertEquals(13f, capped.getTextSize(), 0);
	}

	@Test
	public void adJsonNeedsEveryRequiredKeyAndDetectsGifLogos() {
		// Every required key, a logo URL ending in upper-case .GIF and no it key.
		String full = "{\"ulogo\":\"http://img.adserver.example/a/b.GIF\",\"adtext1\":\"t\",\"adurl\":\"http://x.example\",\"url\":\"http://r.example\",\"adid\":\"7\",\"asq\":\"a\",\"ssq\":\"s\"}";
		AdInfo gif = AdInfo.fromJson(activity, full);
		assertTrue(gif.isGif());
		// Without it the interval is -1, which adIntervalReplacesTheDefaultAndMinusOneRestoresIt
		// treats as restoring the default.
		assertEquals(-1, gif.getIt());
		// Each parse of the same JSON makes its own tracking id object.
		assertNotSame(gif.getTrackingId(), AdInfo.fromJson(activity, full).getTrackingId());
		// Renaming adid drops a required key and gives null, as empty input does.
		assertNull(AdInfo.fromJson(activity, full.replace("\"adid\"", "\"other\"")));
		assertNull(AdInfo.fromJson(activity, ""));
		// Upper-case .GIF counts as a GIF, while .png does not.
		assertFalse(AdInfo.fromJson(activity, full.replace("GIF", "png")).isGif());
	}

	@Test
	public void requestCarriesTheAuthTokenAndTheFullScreenFlag() throws Exception {
		CaseeAdView view = activity.findViewById(R.id.banner);
		// Without the fullscreen window flag there is no isf parameter at all.
		assertFalse(AdFetcher.buildRequestParams(activity, view).contains("&isf="));
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// With FLAG_FULLSCREEN, isf=true is followed by the view's screen orientation.
		assertTrue(AdFetcher.buildRequestParams(activity, view).contains("&isf=true&scor=" + view.getScreenOrientation() + "&"));
		String params = AdFetcher.buildRequestParams(activity, null);
		// Captures imei and imsi from the parameters and requires auth to come last as 32 hex
		// digits.
		Matcher m = Pattern.compile("imei=([^&]*)&.*&imsi=([^&]*)&.*&auth=([0-9a-f]{32})$").matcher(params);
		assertTrue(params, m.find());
		// auth is the MD5 of imei, imsi and the fixed string shown, joined, as 32 lower-case hex
		// digits with leading zeros kept by %032x.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((m.group(1) + m.group(2) + "SALT_PLACEHOLDER").getBytes());
		assertEquals(String.format("%032x", new BigInteger(1, md5)), m.group(3));
		// without an IMEI the device id is the Android ID
		Field deviceId = AdFetcher.class.getDeclaredField("deviceId");
		deviceId.setAccessible(true);
		// Setting the private static deviceId to null makes the next build look the device id up
		// again.
		deviceId.set(null, null);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertTrue(AdFetcher.buildRequestParams(activity, null).startsWith("imei=9774d56d682e549c&"));
	}

	@Test
	public void locationFixIsSentAsLl() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Null, so that gaining focus again builds a LocationFetcher after the grant above.
		CaseeAdView.locationFetcher = null;
		controller.windowFocusChanged(true);
		controller.windowFocusChanged(false);
		// Before any location, ll is present but empty.
		assertTrue(AdFetcher.buildRequestParams(activity, null).contains("&ll=&"));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.5);
		fix.setLongitude(121.25);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// 100 ms of looper time lets the main-looper listener store the location.
		waitFor(() -> false, 100);
		assertTrue(AdFetcher.buildRequestParams(activity, null).contains("&ll=31.5,121.25&"));
	}

	@Test
	public void wapFallbackGoesThroughItsProxySetting() throws Exception {
		AdPlatformStub wap = new AdPlatformStub(0);
		// Private statics of AdFetcher reached by reflection: the time of the last network check
		// and whether requests go through the WAP proxy.
		Field check = AdFetcher.class.getDeclaredField("lastNetworkCheck");
		Field useWap = AdFetcher.class.getDeclaredField("useWapProxy");
		check.setAccessible(true);
		useWap.setAccessible(true);
		try {
			System.setProperty("adsdk.wapProxyPort", String.valueOf(wap.port()));
			// A failing check status, with the check time reset to 0 so the check runs on this
			// request, sends the request through the WAP proxy stub.
			stub.networkCheckStatus = 500;
			check.setLong(null, 0);
			assertNotNull(AdFetcher.requestAd(activity, null));
			assertTrue(wap.received().toString().contains("SiteAd.ad"));
			// the WAP proxy is the SDK's own: the JVM's proxy settings are left as they were
			assertEquals(String.valueOf(stub.port()), System.getProperty("http.proxyPort"));
			// the next check that passes sends requests directly again
			stub.networkCheckStatus = 200;
			check.setLong(null, 0);
			assertNotNull(AdFetcher.requestAd(activity, null));
			// Still one request at the WAP stub, so the second went direct.
			assertEquals(1, wap.received().size());
		} finally {
			// Restored even when an assertion fails, so later tests inherit neither the WAP state
			// nor another proxy.
			useWap.setBoolean(null, false);
			stub.proxyThisJvm();
			wap.stop();
		}
	}

	@Test
	public void imagesAreDownloadedOnceAndThenReadFromTheCache() throws Exception {
		String url = "http://img.adserver.example/img/cache-test.png";
		BitmapDrawable first = (BitmapDrawable) ImageCache.loadDrawable(activity, url);
		BitmapDrawable second = (BitmapDrawable) ImageCache.loadDrawable(activity, url);
		// Both loads of one URL give a 48 px wide bitmap, while the stub is asked for it only
		// once.
		assertEquals(48, first.getBitmap().getWidth());
		assertEquals(48, second.getBitmap().getWidth());
		// openGifStream reads the same cached file.
		assertNotNull(ImageCache.openGifStream(activity, url));
		int downloads = 0;
		for (String r : stub.received()) {
			downloads += r.contains(url) ? 1 : 0;
		}
		assertEquals(1, downloads);
		// An unreachable host gives null, as a null URL does for openGifStream.
		assertNull(ImageCache.loadDrawable(activity, "http://nowhere.invalid/x.png"));
		assertSame(null, ImageCache.openGifStream(activity, null));
	}
}
