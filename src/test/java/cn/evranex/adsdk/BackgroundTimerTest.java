/*
 * Tests the background request against the shared properties file on external storage, which holds
 * the claiming package under LReqP, the claim time under LSerMT and the last request time under
 * AdConstants.requestTag. Each test starts a fresh stub and mounted storage. read and write go to
 * the file directly, so a test can plant another package's claim or an old request time.
 */
package cn.evranex.adsdk;

import static com.example.adhost.ExampleLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adplatform.AdPlatformStub;
import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The background timer, and the shared-state rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTimerTest {
	AdPlatformStub stub;
	Activity activity;
	String pkg;

	@Before
	public void setUp() throws Exception {
		stub = new AdPlatformStub(0);
		stub.proxyThisJvm();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		pkg = activity.getPackageName();
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	File shared() {
		return new File(Environment.getExternalStorageDirectory(), "Android/goleesac.dll");
	}

	Properties read() {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(shared())) {
			p.load(in);
		} catch (IOException e) {
			// no file yet: no properties
		}
		return p;
	}

	void write(String claimedBy, long claimedAt) throws Exception {
		Properties p = new Properties();
		p.setProperty("LReqP", claimedBy);
		p.setProperty("LSerMT", String.valueOf(claimedAt));
		shared().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(shared())) {
			p.store(out, null);
		}
	}

	int backgroundRequests() {
		int n = 0;
		for (String r : stub.received()) {
			// Background requests carry no &ver=, which view requests do.
			n += r.contains("SiteAd.ad") && !r.contains("&ver=") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void firstViewStartsTheTimerWhichRequestsOnlyWhenDue() throws Exception {
		new CaseeAdView(activity, BannerTest.SITE);
		// The first CaseeAdView starts AdTimer, whose first run comes at once, so one request is
		// expected within 10 s.
		assertTrue(waitFor(() -> backgroundRequests() == 1, 10000));
		assertTrue(waitFor(() -> read().getProperty(AdConstants.requestTag) != null, 2000));
		assertEquals(pkg, read().getProperty("LReqP"));
		new CaseeAdView(activity, BannerTest.SITE);
		// A second view and a direct AdRefreshTask run must not add a request: the claim is held
		// but requestInterval has not passed.
		new AdRefreshTask(null, activity).run();
		waitFor(() -> false, 1000);
		assertEquals(1, backgroundRequests());
	}

	@Test
	public void anotherPackagesFreshClaimBlocksAndAStaleOneIsTakenOver() throws Exception {
		// With no file yet, refreshIfStale claims it for this package.
		assertTrue(LocalConfigStore.refreshIfStale(activity));
		assertEquals(pkg, read().getProperty("LReqP"));
		// A fresh claim by another package blocks both the refresh and the request.
		write("com.other.app", System.currentTimeMillis());
		assertFalse(LocalConfigStore.refreshIfStale(activity));
		assertFalse(LocalConfigStore.isRequestDue(activity));
		assertEquals("com.other.app", read().getProperty("LReqP"));
		// fetchInterval is 3 × 30000 = 90000 ms, so a claim 91 s old is stale and taken over.
		write("com.other.app", System.currentTimeMillis() - AdConstants.fetchInterval - 1000);
		assertTrue(LocalConfigStore.refreshIfStale(activity));
		assertEquals(pkg, read().getProperty("LReqP"));
	}

	@Test
	public void requestIsDueOnlyAfterTheRequestInterval() throws Exception {
		write(pkg, System.currentTimeMillis());
		assertTrue(LocalConfigStore.isRequestDue(activity));
		LocalConfigStore.saveCurrentTime();
		assertFalse(LocalConfigStore.isRequestDue(activity));
		Properties p = read();
		// requestInterval is 30 × 60000 = 1800000 ms; stamping the last request 1801 s ago makes
		// it due again.
		p.setProperty(AdConstants.requestTag, String.valueOf(System.currentTimeMillis() - AdConstants.requestInterval - 1000));
		try (FileOutputStream out = new FileOutputStream(shared())) {
			p.store(out, null);
		}
		assertTrue(LocalConfigStore.isRequestDue(activity));
	}
}
