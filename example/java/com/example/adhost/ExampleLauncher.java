/*
 * Drives the example host app end to end under Robolectric against an AdPlatformStub, printing a
 * timestamped log of what a user would see. run sets up the device, starts MainActivity, focuses
 * its window and feeds in a GPS location. It then loops until three distinct banners have appeared
 * in the layout's CaseeAdView, waits out the background timer, and hands off to clickAndBrowse for
 * the browser dialog, app list and download. waitFor is the one clock: it advances the main looper
 * in 50 ms steps while real time passes, so network threads and UI callbacks both progress, and
 * BannerTest and BackgroundTimerTest reuse it. The reported set lives across animationOf calls so
 * each swap animation is named once.
 */
package com.example.adhost;

import static org.robolectric.Shadows.shadowOf;

import adplatform.AdPlatformStub;
import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.File;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import cn.evranex.adsdk.CaseeAdView;

/**
 * Starts the example host app under Robolectric (the Android host here) against the ad platform
 * stand-in, and prints what its user would see.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
	/**
	 * Reference point for say's elapsed seconds and for the 32 s deadline in run; set when the
	 * test instance is created.
	 */
	private final long start = System.currentTimeMillis();
	/**
	 * Animations already named by animationOf; Set.add returning false is how an already reported
	 * animation is skipped.
	 */
	private final Set<Animation> reported = new HashSet<Animation>();

	@Test
	public void run() throws Exception {
		AdPlatformStub stub = new AdPlatformStub(0);
		stub.proxyThisJvm();
		// The device: an SD card is mounted, the permissions are granted and a location fix comes in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// ACCESS_FINE_LOCATION lets LocationFetcher.start register for GPS updates; with neither
		// fine nor coarse granted, start returns early and ll= stays empty.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
		// setup() takes the activity through create, start and resume before the window gets focus
		// below.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		CaseeAdView banner = controller.get().findViewById(R.id.banner);
		say("activity started; giving the window focus");
		controller.windowFocusChanged(true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2304);
		fix.setLongitude(121.4737);
		// The location comes after focus so LocationFetcher's listener is already registered to
		// receive it, as BannerTest.locationFixIsSentAsLl also relies on.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		List<View> seen = new ArrayList<View>();
		// Stops after three banners, or when 20 s pass with no new last child; a view counts as
		// new by identity, and with the layout's 15 s refresh interval each wait normally ends
		// inside 20 s.
		while (seen.size() < 3 && waitFor(() -> newest(banner) != null && !seen.contains(newest(banner)), 20000)) {
			View ad = newest(banner);
			seen.add(ad);
			// Read before the layout wait below, while the animation swapAd started is still
			// attached to the container or one of its children.
			String animation = animationOf(banner);
			// Settles once the old banner is removed, the new one is visible and layout has run,
			// so the bounds printed next are final; on timeout it prints whatever state there is.
			waitFor(() -> banner.getChildCount() == 1 && ad.getVisibility() == View.VISIBLE && !banner.isLayoutRequested(), 3000);
			say("banner " + seen.size() + " " + bounds(ad) + " in the " + banner.getWidth() + "x" + banner.getHeight() + " container: "
					+ describe(ad) + "animation: " + animation + "; the container holds " + banner.getChildCount() + " view(s)");
		}
		// Every request the stub received so far; only ad requests, those containing SiteAd.ad,
		// are printed.
		for (String r : stub.received()) {
			if (r.contains("SiteAd.ad")) {
				say("stand-in received: " + r);
			}
		}
		say("waiting for the background timer's next tick");
		// A condition that is never true makes waitFor a plain wait that keeps the looper running;
		// the deadline is 32 s after start, covering AdTimer's runs at 0 and 30 s, e.g. ending the
		// loop at 12 s waits 20 s more, and Math.max makes it 0 past 32 s.
		waitFor(() -> false, Math.max(0, start + 32000 - System.currentTimeMillis()));
		int background = 0;
		for (String r : stub.received()) {
			// Background requests are told apart from the banner's by having no &ver= parameter,
			// the same test BackgroundTimerTest uses; the second tick sees the time the first
			// saved, and requestInterval is 30 minutes, so the count stays 1.
			background += r.contains("SiteAd.ad") && !r.contains("&ver=") ? 1 : 0;
		}
		say("background requests (no view) received by the stand-in after two timer ticks: " + background + " (the second tick found none due)");
		clickAndBrowse(banner, stub);
		// Losing focus stops the banner's refresh timer, as
		// BannerTest.lostFocusStopsTheRefreshTimer checks, so no fetch is under way when the stub
		// stops.
		controller.windowFocusChanged(false);
		stub.stop();
	}

	/** Clicks the banner, plays the WebView's part, opens the app list and downloads an app. */
	private void clickAndBrowse(CaseeAdView banner, AdPlatformStub stub) throws Exception {
		say("clicking the banner");
		// The click goes to the AdPopupController that AdBannerView sets as its click listener,
		// which opens the browser dialog.
		newest(banner).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null, 2000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The first WebView found depth first in the dialog's view tree.
		WebView web = find(dialog.getWindow().getDecorView(), WebView.class).get(0);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 2000);
		String url = shadowOf(web).getLastLoadedUrl();
		say("browser dialog showing: " + dialog.isShowing() + ", loading " + url);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Robolectric's WebView loads nothing, so the client's callbacks are called by hand with
		// the URL it was asked to load.
		client.onPageStarted(web, url, null);
		client.onPageFinished(web, url);
		say("page finished (played as the WebView would); waiting for the app list");
		// Waiting on the whole list's string finds the click report in any entry.
		waitFor(() -> stub.received().toString().contains("clicked.ad"), 5000);
		for (String r : stub.received()) {
			if (r.contains("click")) {
				// Cut to at most 110 characters; Math.min keeps substring in range for shorter
				// entries.
				say("stand-in received click report: " + r.substring(0, Math.min(r.length(), 110)) + "...");
			}
		}
		// Waits until the stub has been asked for /logo/5.png, then half a second more for the
		// dialog to use it.
		waitFor(() -> stub.received().toString().contains("/logo/5.png"), 5000);
		waitFor(() -> false, 500);
		// Touches 20 px from the left and 10 px above the screen's bottom edge, where the log line
		// below places the intro logo.
		int h = dialog.getContext().getResources().getDisplayMetrics().heightPixels;
		touch(dialog, MotionEvent.ACTION_DOWN, 20, h - 10);
		touch(dialog, MotionEvent.ACTION_UP, 20, h - 10);
		waitFor(() -> false, 500);
		List<String> titles = new ArrayList<String>();
		for (TextView t : find(dialog.getWindow().getDecorView(), TextView.class)) {
			// TextViews whose size is exactly 18 sp in pixels, e.g. 27 px at a scaledDensity of
			// 1.5, are collected as app titles.
			if (t.getTextSize() == 18 * t.getResources().getDisplayMetrics().scaledDensity) {
				titles.add(t.getText().toString());
			}
		}
		say("tapped the intro logo; side panel apps: " + titles);
		// A 50 px leftward drag 100 px above the bottom, each event followed by touch's 200 ms
		// wait, acts as a swipe to the next page; the same point is then tapped.
		int y = h - 100;
		touch(dialog, MotionEvent.ACTION_DOWN, 200, y);
		touch(dialog, MotionEvent.ACTION_MOVE, 150, y);
		touch(dialog, MotionEvent.ACTION_UP, 150, y);
		say("swiped to the next page; tapping it");
		touch(dialog, MotionEvent.ACTION_DOWN, 150, y);
		touch(dialog, MotionEvent.ACTION_UP, 150, y);
		File dir = new File(Environment.getExternalStorageDirectory(), "download");
		Application app = RuntimeEnvironment.getApplication();
		// Waits until some activity has been started; peek leaves it queued for
		// getNextStartedActivity below.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
		for (File f : dir.listFiles()) {
			say("downloaded " + f + " (" + f.length() + " bytes)");
		}
		Intent install = shadowOf(app).getNextStartedActivity();
		say("install intent: " + install.getAction() + " " + install.getData() + " " + install.getType());
		// ACTION_PACKAGE_ADDED reaches PackageAddedReceiver when it is registered, which sends
		// msgInstallTimeout to the popup's handler.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.weather")));
		waitFor(() -> false, 200);
		say("package-added broadcast sent, which ends the SDK's install wait");
	}

	/**
	 * Sends one synthetic event at screen coordinates with down and event time 0 and no meta
	 * state, then lets 200 ms pass so the dialog's handlers and animations run between events.
	 */
	private static void touch(Dialog dialog, int action, int x, int y) throws InterruptedException {
		dialog.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		waitFor(() -> false, 200);
	}

	/**
	 * Collects, depth first and in child order, the view itself and every descendant that is an
	 * instance of type.
	 */
	private static <T> List<T> find(View v, Class<T> type) {
		List<T> out = new ArrayList<T>();
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(find(((ViewGroup) v).getChildAt(i), type));
			}
		}
		return out;
	}

	/** The banner added last, or null. */
	private static View newest(ViewGroup banner) {
		return banner.getChildCount() == 0 ? null : banner.getChildAt(banner.getChildCount() - 1);
	}

	/**
	 * Walks the banner's direct children in order: an ImageView at index 0 is the icon and any
	 * other ImageView the badge, matching AdBannerView's icon, badge, text order; a non-ImageView
	 * icon such as AnimatedGifView is named by class.
	 */
	private static String describe(View ad) {
		StringBuilder sb = new StringBuilder();
		ViewGroup g = (ViewGroup) ad;
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (v instanceof TextView) {
				sb.append("text \"").append(((TextView) v).getText()).append("\" ");
			} else if (v instanceof ImageView) {
				Drawable d = ((ImageView) v).getDrawable();
				sb.append(i == 0 ? "icon " : "badge ").append(d instanceof BitmapDrawable
						? ((BitmapDrawable) d).getBitmap().getWidth() + "x" + ((BitmapDrawable) d).getBitmap().getHeight() + " bitmap"
						: String.valueOf(d)).append(" ");
			} else {
				sb.append("icon ").append(v.getClass().getSimpleName()).append(" ");
			}
			sb.append(bounds(v)).append(", ");
		}
		return sb.toString();
	}

	/** A view's size and position in its parent. */
	private static String bounds(View v) {
		return v.getWidth() + "x" + v.getHeight() + " at " + v.getLeft() + "," + v.getTop();
	}

	/** The swap animation that swapAd started for the banner just added: the one not reported before. */
	private String animationOf(ViewGroup banner) {
		// Container first, then each child, so a new animation on the container is named before
		// one on a child.
		List<Animation> all = new ArrayList<Animation>();
		all.add(banner.getAnimation());
		for (int i = 0; i < banner.getChildCount(); i++) {
			all.add(banner.getChildAt(i).getAnimation());
		}
		for (Animation a : all) {
			// Only the first animation not seen before is named; class-name prefixes map Translate
			// to slide, Rotate3d to flip, Scale to scale and anything else to fade.
			if (a != null && reported.add(a)) {
				String name = a.getClass().getSimpleName();
				return name.startsWith("Translate") ? "slide" : name.startsWith("Rotate3d") ? "flip"
						: name.startsWith("Scale") ? "scale" : "fade";
			}
		}
		// Only the slide's animations do not fill after, so they alone are gone once they end.
		return "slide";
	}

	/** Lets real time pass while the main looper runs, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// Checks after each looper step, so a condition already true returns within the first 50
		// ms step; zero or negative millis skips the loop and just returns the condition's current
		// value.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		return condition.getAsBoolean();
	}

	private void say(String s) {
		// Elapsed seconds to one decimal, right-aligned in five characters, e.g. 12345 ms prints
		// as [ 12.3s].
		System.out.printf("[%5.1fs] %s%n", (System.currentTimeMillis() - start) / 1000.0, s);
	}
}
