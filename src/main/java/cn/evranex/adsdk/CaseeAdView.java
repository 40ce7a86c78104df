/*
 * Shows ad banners inside a RelativeLayout and swaps them with random animations. Manifest
 * meta-data and XML attributes supply the app id, channel id, testing flag, refresh interval,
 * colors and direction. Those ids, the flag, the host window and the location fetcher are static,
 * so every instance shares them. Construction runs init, which arms a one-shot 9-second task and,
 * unless testing, starts one AdTimer. Window focus calls startRefresh, which marks the view shown
 * and starts a repeating ReloadTask; losing focus or detaching cancels it. showAd sets swapping
 * and starts an AdFetchThread, and swapAd or a showWith method clears it.
 */
package cn.evranex.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.Random;
import java.util.Timer;
import java.util.UUID;

public class CaseeAdView extends RelativeLayout {
	/**
	 * Created in init, and only while requested is still false.
	 */
	private static AdTimer adTimer = null;

	/**
	 * Read and written only through the synchronized isRequested and markRequested.
	 */
	private static volatile boolean requested = false;

	/**
	 * These statics are set by every constructor, so the view built last overwrites what earlier
	 * instances stored.
	 */
	private static boolean testing;
	private static String appId;
	private static String defaultChannelId = "casee";
	private static String channelId;
	private static boolean debugEnabled;
	/**
	 * Window of the Activity that the most recent view was built in; isFullScreen reads it.
	 */
	private static Window hostWindow;

	private final boolean sdkReady = true;
	private final boolean sdkPending = false;

	/** 广告刷新定时器 */
	private Timer refreshTimer;

	/**
	 * Picks the kind of animation and the row of the matrix for each swap.
	 */
	Random random = new Random(System.currentTimeMillis());

	Handler uiHandler;

	Boolean lastFetchResult;

	Marker adListener;

	AdBannerView currentView;

	/**
	 * Set to true only by startRefresh, and nothing here sets it back to false. Until it is set,
	 * showAd and swapAd do nothing.
	 */
	boolean shown;
	/**
	 * True from the moment showAd starts a fetch until a display path or handleFetchFailure clears
	 * it. While it is true, showAd returns at once.
	 */
	boolean swapping;

	/**
	 * adWidth and adHeight are computed in onMeasure and handed to setMeasuredDimension.
	 */
	int adWidth = 0;

	int adHeight = 0;

	int backgroundColor = Color.BLACK;

	private int textColor = Color.WHITE;

	private float textSize = 18.0f;

	/**
	 * Given in milliseconds. A value from XML must lie between 10000 and 900000.
	 */
	int refreshInterval = 30000;

	/**
	 * The fallback for an out-of-range XML value. After a valid XML value it holds that value
	 * instead.
	 */
	int defaultRefreshInterval = 30000;

	/**
	 * Field initializers run after the super constructor returns, so getResources() already works
	 * here.
	 */
	private float density = getResources().getDisplayMetrics().density;

	AdInfo currentAd;
	private boolean vertical;

	/**
	 * Static, so startRefresh creates and starts only one fetcher, shared by all views.
	 */
	static LocationFetcher locationFetcher;

	private boolean started;

	private Context activityContext;

	/**
	 * Each row holds eight offsets, as fractions of the banner's own size. The first four are the
	 * outgoing view's from-X, to-X, from-Y and to-Y; the last four are the same for the incoming
	 * view. Row 0 slides the old banner from 0 to -1 (off to the left) while the new one enters
	 * from 1 to 0, from the right.
	 */
	float[][] translateMatrix = {
			// 水平平移
			{ 0, -1, 0, 0, 1, 0, 0, 0 }, { 0, 1, 0, 0, -1, 0, 0, 0 },
			// 垂直平移
			{ 0, 0, 0, 1, 0, 0, -1, 0 }, { 0, 0, 0, -1, 0, 0, 1, 0 },

	};

	/**
	 * Each row is from-X, to-X, from-Y, to-Y, pivot-X, pivot-Y. Every row shrinks the view from
	 * full size to nothing; the rows differ only in the pivot, which is one of the four corners or
	 * the centre (0.5, 0.5).
	 */
	float[][] scaleMatrix = { { 1, 0, 1, 0, 0, 0 }, { 1, 0, 1, 0, 0, 1 },
			{ 1, 0, 1, 0, 1, 0 }, { 1, 0, 1, 0, 1, 1 },
			{ 1, 0, 1, 0, 0.5f, 0.5f }, };

	/**
	 * Grows from nothing to full size about the same five pivots. The rows line up with
	 * scaleMatrix by index.
	 */
	private float[][] scalePivotMatrix = { { 0, 1, 0, 1, 0, 0 },
			{ 0, 1, 0, 1, 0, 1 }, { 0, 1, 0, 1, 1, 0 }, { 0, 1, 0, 1, 1, 1 },
			{ 0, 1, 0, 1, 0.5f, 0.5f }, };

	/**
	 * 用于xml布局文件初始化
	 */
	public CaseeAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CaseeAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		activityContext = context;

		// Stays null unless the package lookup succeeds. The attributes are read only after that
		// lookup.
		String namespace = null;

		// Any exception in this block, including the site id check below, is caught and logged, so
		// the view is still built and init() still runs.
		try {
			PackageManager pkManager = context.getPackageManager();
			ApplicationInfo appinfo = pkManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			namespace = "http://schemas.android.com/apk/res/"
					+ context.getPackageName();

			if (appinfo != null) {
				appId = appinfo.metaData.getString("cn.evranex.adsdk.appid");

				String cid_str = appinfo.metaData.getString("cn.evranex.adsdk.cid");

				// A blank cid is replaced by the default here, because setChannelId throws on a
				// blank value.
				if (cid_str == null || cid_str.trim().equals("")) {
					setChannelId(defaultChannelId);
				} else {
					setChannelId(cid_str);
				}

				testing = appinfo.metaData.getBoolean(
						"cn.evranex.adsdk.istesting", false);
			}

			// A failed check skips all XML attributes, so the view keeps its field defaults.
			if (appId == null || appId.length() != 32) {
				throw new IllegalArgumentException(
						"Site ID must be a string which contains 32 chars.");
			}

			if (attrs != null) {
				// Attributes are read from the app's own resource namespace, and missing ones keep
				// the field defaults. The interval is in milliseconds and must lie between 10000
				// and 900000; one outside is logged and the default kept.
				refreshInterval = attrs.getAttributeIntValue(namespace,
						"refreshInterval", refreshInterval);

				if (refreshInterval < 10000 || refreshInterval > 900000) {
					Log.e("CASEE-AD", "Fetch interval must be between 10 secs and 15 mins.");
					refreshInterval = defaultRefreshInterval;
				}

				// A valid XML interval becomes the fallback as well.
				defaultRefreshInterval = refreshInterval;

				// The value is read as unsigned, so ARGB colors with the top bit set come through
				// whole.
				textColor = attrs.getAttributeUnsignedIntValue(namespace,
						"textColor", textColor);

				backgroundColor = attrs.getAttributeUnsignedIntValue(namespace,
						"backgroundColor", backgroundColor);

				vertical = attrs.getAttributeBooleanValue(namespace,
						"vertical", vertical);
			}
		} catch (Exception e) {
			Log.e("CASEE-AD", e.getMessage(), e);
		}

		init(context);
	}

	/**
	 * 用于手动动态创建初始化
	 */
	public CaseeAdView(Context context, String siteId) {
		super(context, null, 0);
		activityContext = context;
		// Unlike the XML constructor, this one throws the error to the caller.
		if (siteId == null || siteId.length() != 32) {
			throw new IllegalArgumentException(
					"Site ID must be a string which contains 32 chars.");
		}

		// Replaces the static appId that every instance shares.
		appId = siteId;

		// Forcing testing to false means init starts the AdTimer if no view has requested it yet.
		testing = false;
		// try get cid from metadata
		PackageManager pkManager = context.getPackageManager();
		try {
			ApplicationInfo appinfo = pkManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			if (appinfo != null && appinfo.metaData != null) {
				String cid_str = appinfo.metaData.getString("cn.evranex.adsdk.cid");

				if (cid_str == null || cid_str.trim().equals("")) {
					setChannelId(defaultChannelId);
				} else {
					setChannelId(cid_str);
				}

			}
		} catch (android.content.pm.PackageManager.NameNotFoundException nnfe) {
			// Ignore
		}

		// Resets the interval to the field default, 30000 ms. No range check is needed for that
		// value.
		refreshInterval = defaultRefreshInterval;

		backgroundColor = Color.BLACK;
		textColor = Color.WHITE;
		vertical = false;
		init(context);
	}

	/**
	 * 初始化显示
	 */
	private void init(final Context context) {
		// new Handler() binds to the Looper of the thread that builds the view.
		if (uiHandler == null) {
			uiHandler = new Handler();
		}

		// started must be set before showAd. Because shown is still false here, the showAd call
		// below logs and returns without fetching.
		started = true;
		if (context instanceof Activity) {
			hostWindow = ((Activity) context).getWindow();
		}

		// A fresh one-shot Timer runs RefreshTask once, 9000 ms after init.
		Timer timer = new Timer();
		timer.schedule(new RefreshTask(this), 9000L);

		showAd();

		// In testing mode the AdTimer is never started.
		if (!testing && !isRequested()) {
			markRequested();
			adTimer = new AdTimer();
			adTimer.start(context, appId);
		}
	}

	/**
	 * 切换广告视图，随机选择平移、翻转、缩放或淡入淡出动画
	 */
	void swapAd(final AdBannerView oldView, final AdBannerView newView) {
		// Every early return must clear swapping, or showAd() would refuse every later display.
		if (!shown) {
			Log.i("CASEE-AD", "View is not shown, skip swap ad.");
			swapping = false;
			return;
		}

		if (getVisibility() != VISIBLE) {
			Log.i("CASEE-AD", "View is invisible, pass swap ad.");
			swapping = false;
			return;
		}

		// Puts the background color back, because setVisibility may have set it to transparent.
		super.setBackgroundColor(backgroundColor);

		// A value from 0 to 99 picks the animation: 0–29 translate (30%), 30–49 flip (20%), 50–80
		// scale (31%), 81–99 fade (19%).
		int animationType = random.nextInt(100);

		if (animationType < 30) {
			int animationIndex = random.nextInt(translateMatrix.length);

			// oldView is null when no banner is showing yet; then only the incoming animation
			// runs.
			if (oldView != null) {
				oldView.setClickable(false);
				Animation outAnimation = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][0],
						Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][1],
						Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][2],
						Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][3]);
				outAnimation.setDuration(800);
				outAnimation.setAnimationListener(new ViewRemoveAnimationListener(this, oldView));
				oldView.startAnimation(outAnimation);
			}

			// newView must be non-null on every branch. This path clears swapping at once,
			// without waiting for the animations to end.
			newView.setClickable(false);
			newView.setVisibility(VISIBLE);

			Animation inAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][4],
					Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][5],
					Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][6],
					Animation.RELATIVE_TO_SELF, translateMatrix[animationIndex][7]);
			inAnimation.setDuration(800);
			newView.startAnimation(inAnimation);
			newView.setClickable(true);

			Log.i("CASEE-AD", "display the ad successfully.");
			swapping = false;
		} else if (animationType < 50) {
			if (oldView != null) {
				// The new banner stays hidden while the old one turns. Both views are passed to
				// the listener.
				newView.setVisibility(GONE);
				// Turns the old banner from 0 to 90 degrees about the centre, which leaves it
				// edge-on.
				Rotate3dAnimation rot = new Rotate3dAnimation(
						0, 90, getWidth() / 2, getHeight() / 2);
				rot.setDuration(600);
				rot.setFillAfter(true);
				rot.setInterpolator(new AccelerateInterpolator());
				rot.startNow();
				rot.setAnimationListener(new ViewSwapAnimationListener(this, oldView, newView));
				oldView.startAnimation(rot);
			} else {
				// With no old banner there is nothing to turn away, so the flip-in starts straight
				// away.
				showWithFlip(oldView, newView);
			}
		} else if (animationType <= 80) {
			if (oldView != null) {
				int animationIndex = random.nextInt(scaleMatrix.length);
				newView.setVisibility(GONE);

				Animation animation = new ScaleAnimation(
						scaleMatrix[animationIndex][0],
						scaleMatrix[animationIndex][1],
						scaleMatrix[animationIndex][2],
						scaleMatrix[animationIndex][3],
						Animation.RELATIVE_TO_SELF, scaleMatrix[animationIndex][4],
						Animation.RELATIVE_TO_SELF, scaleMatrix[animationIndex][5]);

				animation.setDuration(600);
				animation.setFillAfter(true);
				animation.setInterpolator(new AccelerateInterpolator());
				animation.startNow();
				animation.setAnimationListener(new IndexedSwapAnimationListener(this, oldView, newView, animationIndex));
				oldView.startAnimation(animation);
			} else {
				// With no old banner, a random row picks where the new one grows from.
				showWithScale(oldView, newView, random.nextInt(scaleMatrix.length));
			}
		} else if (oldView != null) {
			newView.setVisibility(GONE);

			AlphaAnimation fade = new AlphaAnimation(1.0f, 0.0f);
			fade.setDuration(800);
			fade.setFillAfter(true);
			fade.setInterpolator(new AccelerateInterpolator());
			fade.startNow();
			fade.setAnimationListener(new ViewSwapCallbackListener(this, oldView, newView));
			// The fade runs on the whole container, not on oldView.
			startAnimation(fade);
		} else {
			showWithFade(oldView, newView);
		}
	}

	void showWithFade(final AdBannerView oldView,
			final AdBannerView newView) {

		// The first banner fades in over 300 ms; a replacement takes 600 ms.
		boolean hasNoView = false;

		if (oldView != null) {
			oldView.setVisibility(GONE);
			removeView(oldView);
		} else {
			hasNoView = true;
		}

		newView.setVisibility(VISIBLE);

		AlphaAnimation fade = new AlphaAnimation(0.0f, 1.0f);

		if (hasNoView) {
			fade.setDuration(300);
		} else {
			fade.setDuration(600);
		}

		fade.setFillAfter(true);
		fade.setInterpolator(new AccelerateInterpolator());
		fade.setAnimationListener(new NoopAdViewAnimationListener(this));
		fade.startNow();
		startAnimation(fade);
		Log.i("CASEE-AD", "display the ad successfully.");
		swapping = false;
	}

	void showWithScale(final AdBannerView oldView,
			final AdBannerView newView, final int animationIndex) {

		if (oldView != null) {
			oldView.setVisibility(GONE);
			removeView(oldView);
		}

		newView.setVisibility(VISIBLE);

		Animation animation = new ScaleAnimation(
				scalePivotMatrix[animationIndex][0],
				scalePivotMatrix[animationIndex][1],
				scalePivotMatrix[animationIndex][2],
				scalePivotMatrix[animationIndex][3],
				Animation.RELATIVE_TO_SELF, scalePivotMatrix[animationIndex][4],
				Animation.RELATIVE_TO_SELF, scalePivotMatrix[animationIndex][5]);

		animation.setDuration(600);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setAnimationListener(new IdleAdViewAnimationListener(this));
		animation.startNow();

		newView.startAnimation(animation);

		Log.i("CASEE-AD", "display the ad successfully.");
		swapping = false;
	}

	/**
	 * Throws on a null or blank cid. Both constructors substitute defaultChannelId before calling
	 * it.
	 */
	private static void setChannelId(String cid) {
		if (cid == null || cid.trim().equals("")) {
			throw new IllegalArgumentException(
					"cid must be a string which contains  chars.");
		}

		channelId = cid;
	}

	void showWithFlip(final AdBannerView oldView,
			final AdBannerView newView) {

		if (oldView != null) {
			oldView.setVisibility(GONE);
			removeView(oldView);
		}

		newView.setVisibility(VISIBLE);
		// Turning from -90 to 0 degrees finishes the flip that swapAd starts at 0 to 90.
		Rotate3dAnimation rot = new Rotate3dAnimation(
				-90, 0, getWidth() / 2, getHeight() / 2);
		rot.setDuration(600);
		rot.setFillAfter(true);
		rot.setInterpolator(new AccelerateInterpolator());
		rot.setAnimationListener(new EmptyAdViewAnimationListener(this));
		rot.startNow();
		newView.startAnimation(rot);
		Log.i("CASEE-AD", "display the ad successfully.");

		swapping = false;
	}

	/** 每条广告的追踪ID，用于点击地址中的$(sid) */
	static String createTrackingId() {
		// A UUID string has 36 characters; dropping its four hyphens leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** No swap follows a failed fetch, so swapping is cleared here for the next showAd(). */
	void handleFetchFailure() {
		swapping = false;
	}

	/** 宿主应用的版本号 */
	int getAdVersion() {
		// Returns the host package's versionCode, or 0 if the lookup fails.
		try {
			return getContext().getPackageManager().getPackageInfo(
					getContext().getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** Whether the host Activity's window of the last view built is full screen. */
	static boolean isFullScreen() {
		// Returns false if no view has yet been built with an Activity context.
		return hostWindow != null
				&& (hostWindow.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	static String getAppId() {
		return appId;
	}

	static boolean isTesting() {
		return testing;
	}

	static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	static String getDeviceModel() {
		return Build.MODEL;
	}

	static String getDeviceId() {
		return Build.ID;
	}

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static String getChannelId() {
		// Falls back to defaultChannelId when the channel is unset or blank.
		return ((channelId == null || channelId.trim().equals("")) ? defaultChannelId
				: channelId);
	}

	/**
	 * 启动广告
	 */
	final void startRefresh() {
		if (started) {
			if (appId != null
					&& "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
							.equalsIgnoreCase(appId)) {
				Log.w("CASEE-AD",
						"You are using the sample site ID. Before release your application, please use a formal site id which you get from CASEE.");
			}
			// Setting shown is what lets showAd and swapAd go ahead from now on.
			shown = true;
			Log.i("CASEE-AD", "start to show ad: appid - " + appId
					+ "; isTesting - " + testing + "; interval - "
					+ refreshInterval);

			if (locationFetcher == null) {
				locationFetcher = new LocationFetcher(getContext());
				locationFetcher.start();
			}

			// start refresh timer
			scheduleRefresh(1000);
		}
	}

	/** Starts the refresh timer: the first fetch after delay ms, then one every interval. */
	final void scheduleRefresh(long delay) {
		// The null check stops repeated focus gains from stacking timers. stopRefresh nulls the
		// field so that the next focus gain can schedule again.
		if (refreshInterval > 0 && refreshTimer == null) {
			refreshTimer = new Timer();
			refreshTimer.schedule(new ReloadTask(this), delay, refreshInterval);
		}
	}

	final void stopRefresh() {
		if (refreshTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is dropped and a new Timer
			// is made next time.
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}

	/** 直接显示广告 */
	final void showAd() {
		if (!started) {
			return;
		}

		// swapping is checked first and is set only after every check passes, so the early returns
		// below leave it false.
		if (swapping) {
			return;
		}

		Log.d("CASEE-AD", "==================showAd()================");
		if (uiHandler == null) {
			uiHandler = new Handler();
		}

		if (!shown) {
			Log.i("CASEE-AD", "View is not shown, skip show ad.");
			return;
		}

		if (getVisibility() != VISIBLE) {
			Log.i("CASEE-AD", "View is invisible, pass show ad.");
			return;
		}

		swapping = true;

		// Starts the fetch off the UI thread. swapping stays true until a display path or
		// handleFetchFailure clears it.
		new AdFetchThread(this).start();
	}

	private static synchronized void markRequested() {
		requested = true;
	}

	private static synchronized boolean isRequested() {
		return requested;
	}

	public final float getTextSize() {
		return textSize;
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	public final int getTextColor() {
		return textColor;
	}

	public final AdInfo getAdData() {
		return currentAd;
	}

	public final boolean isVertical() {
		return vertical;
	}

	public final int getAdWidth() {
		return adWidth;
	}

	public final int getAdHeight() {
		return adHeight;
	}

	/**
	 * 获得屏幕当前方向，即横屏还是竖屏
	 */
	public final int getScreenOrientation() {
		// The cast needs the view to have been built with an Activity context.
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) activityContext).getWindowManager()
				.getDefaultDisplay().getMetrics(metrics);
		// A square screen, where width equals height, counts as landscape.
		return (metrics.widthPixels < metrics.heightPixels) ? Configuration.ORIENTATION_PORTRAIT
				: Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 当VIEW被移除时
	 */
	@Override
	public void onDetachedFromWindow() {
		stopRefresh();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The strip size in pixels depends on screen density: 24 below 1, 48 at exactly 1, and 72
		// above. For example, a density of 1.5 gives 72.
		int expectedHeight = 72;

		if (density < 1) {
			expectedHeight = 24;
		} else if (density == 1) {
			expectedHeight = 48;
		}

		// A vertical strip fixes the width instead, and takes its height from the measured size.
		if (vertical) {
			adWidth = expectedHeight;
			adHeight = getMeasuredHeight();
		} else {
			adWidth = getMeasuredWidth();
			adHeight = expectedHeight;

			// Only a positive layout height caps the strip, since MATCH_PARENT and WRAP_CONTENT
			// are negative. For example, density 1.5 with a height of 40 gives min(72, 40) = 40,
			// which is below 48, so the text size becomes 13.
			int layoutHeight = getLayoutParams().height;
			if (layoutHeight > 0) {
				adHeight = Math.min(adHeight, layoutHeight);
			}

			if (adHeight < 48 && adHeight > 1) {
				textSize = 13.0f;
			}
		}

		setMeasuredDimension(adWidth, adHeight);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWinFocus) {
		// Focus starts the refresh timer and losing focus stops it, so ads refresh only while the
		// window is in front.
		if (hasWinFocus) {
			Log.i("CASEE-AD", "Adview got focus, start ...");
			startRefresh();
		} else {
			Log.i("CASEE-AD", "Adview lost focus, cancel timer.");
			stopRefresh();
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		// The color is stored so that swapAd and setVisibility can restore it after the background
		// was made transparent.
		backgroundColor = color;
		super.setBackgroundColor(color);
	}

	@Override
	public void setVisibility(int visibility) {
		// Does nothing when the visibility does not change.
		if (visibility != super.getVisibility()) {
			// The background goes transparent when the view is hidden with GONE or has no banner
			// yet.
			if (visibility == GONE || currentView == null) {
				super.setBackgroundColor(Color.TRANSPARENT);
			} else {
				super.setBackgroundColor(backgroundColor);
			}
			if (currentView != null) {
				currentView.setVisibility(visibility);
			}
			super.setVisibility(visibility);

			// Becoming visible with no banner yet starts a fetch.
			if (visibility == VISIBLE && currentView == null) {
				showAd();
			}
		}
	}
}
