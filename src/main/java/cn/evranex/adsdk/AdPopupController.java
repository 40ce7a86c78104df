/*
 * Handles a tap on an ad banner by routing the ad's target URL. Telephone, SMS, mail and map links
 * go straight to system activities, and APK links are downloaded on a worker thread. Other links
 * open in a browser dialog that slides up from the bottom and holds a WebView, a six-cell bottom
 * toolbar and later a paged panel of ad entries. Control runs from onClick to openAdTarget, which
 * builds the URL, then to showAd, which builds the dialog and posts the page load to the shared
 * handler. The static helpers take the controller and read rootLayout, webView, dialog and adList,
 * so showAd must have run first.
 */
package cn.evranex.adsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the click listener for a banner, and keeps all view and dialog state for the popup that
 * the click opens.
 */
final class AdPopupController implements View.OnClickListener {

	/**
	 * Copy of the side-page image rotated by 180 degrees, placed at the left edge; showSidePanel
	 * adds it with visibility GONE.
	 */
	RelativeLayout hiddenOverlay;
	ImageView introLogo;
	ImageView loadingView;
	ImageView lastButton;
	ImageView nextButton;
	private ImageView refreshButton;
	ImageButton downloadButton;
	private ImageView backgroundView;
	private ImageView openWebButton;
	private ImageView exitButton;
	/**
	 * Hand hint that showSidePanel slides half a screen to the left after the panel appears.
	 */
	RelativeLayout handOverlay;
	RelativeLayout shadowOverlay;
	/**
	 * Created by showSidePanel and set back to null by clearSidePanel, or when showAd cannot show
	 * its dialog.
	 */
	RelativeLayout sidePanel;
	private SharedPreferences prefs;
	/**
	 * Hit regions computed once in the constructor from the screen size at that moment; a later
	 * rotation does not update them.
	 */
	AdSlotView topArea;
	AdSlotView bottomArea;
	/**
	 * Six equal cells along the bottom strip, each a sixth of the screen wide, matching the
	 * toolbar images that showAd places.
	 */
	AdSlotView bottomButton0;
	AdSlotView bottomButton1;
	AdSlotView bottomButton2;
	AdSlotView bottomButton3;
	AdSlotView bottomButton4;
	AdSlotView bottomButton5;
	/**
	 * Each entry is a HashMap read by the keys "bitmap", "title", "size", "author", "fee_type",
	 * "content" and "url". showAd resets the list to null, so showIntroLogo waits until a new list
	 * is set.
	 */
	List adList;

	private final String prefsName = "AdClickListenerShaPreF";
	/**
	 * Message codes for ActionHandler. msgToast carries its text under the Bundle key "toast", and
	 * msgInstallTimeout is sent 600000 ms (ten minutes) after the install receiver is registered.
	 */
	static final int msgCall = 1;
	static final int msgDialogReady = 2;
	static final int msgToast = 3;
	static final int msgInstallTimeout = 4;
	private final String apiUrl = "http://sdk.example/sdkapi.php";

	int closeDelay = 700;

	AdInfo adInfo;
	CaseeAdView adView;
	WebView webView = null;
	String clickUrl;
	Context hostContext;
	RelativeLayout rootLayout = null;
	/**
	 * Set true by showAd and false by disableShow.
	 */
	boolean canShow = true;

	ArrayList history = new ArrayList();
	/**
	 * 30 dp converted to pixels; every size and margin below is a fraction of it. For example, at
	 * density 2.0 it is 60 px.
	 */
	int unitSize;

	/**
	 * showAd checks this prefix and turns wtaiCallPrefix links into a tel: dial by taking the text
	 * after the prefix.
	 */
	private final String wtaiPrefix = "wtai://wp/";
	private final String wtaiCallPrefix = "wtai://wp/mc;";
	private final String wtaiSmsPrefix = "wtai://wp/sd;";
	private final String wtaiAppPrefix = "wtai://wp/ap;";

	BrowserDialog dialog;
	
	/**
	 * Set by closeWithAnimation while the dialog slides away.
	 */
	boolean isClosing = false;

	protected PackageAddedReceiver installReceiver = null;
	/**
	 * Makes sure installApk registers installReceiver only once for each controller.
	 */
	boolean receiverRegistered = false;

	/**
	 * Casts mctx to Activity, so any other kind of Context throws ClassCastException here.
	 */
	AdPopupController(Context mctx, AdInfo adInfo, CaseeAdView adView) {
		hostContext = mctx;
		this.adInfo = adInfo;
		this.adView = adView;
		unitSize = (int) (30 * adView.getResources().getDisplayMetrics().density);

		// Multiplying before dividing keeps integer precision: with unitSize 45, 45 * 6 / 4 is 67,
		// whereas 45 * (6 / 4) would be 45.
		int screenHeight = getScreenHeight((Activity) mctx);
		int screenWidth = getScreenWidth((Activity) mctx);
		// With a 720x1280 screen and unitSize 60, the strip is 60 * 6 / 4 = 90 px tall, so each
		// cell is 120 px wide and starts at y = 1190.
		bottomButton0 = new AdSlotView(this, 0, screenHeight - unitSize * 6
				/ 4, screenWidth / 6, unitSize * 6 / 4);
		bottomButton1 = new AdSlotView(this, screenWidth / 6, screenHeight
				- unitSize * 6 / 4, screenWidth / 6, unitSize * 6 / 4);
		bottomButton2 = new AdSlotView(this, (screenWidth * 2) / 6,
				screenHeight - unitSize * 6 / 4, screenWidth / 6, unitSize * 6
						/ 4);
		bottomButton3 = new AdSlotView(this, (screenWidth * 3) / 6,
				screenHeight - unitSize * 6 / 4, screenWidth / 6, unitSize * 6
						/ 4);
		bottomButton4 = new AdSlotView(this, (screenWidth * 4) / 6,
				screenHeight - unitSize * 6 / 4, screenWidth / 6, unitSize * 6
						/ 4);
		bottomButton5 = new AdSlotView(this, (screenWidth * 5) / 6,
				screenHeight - unitSize * 6 / 4, screenWidth / 6, unitSize * 6
						/ 4);

		Rect rect = new Rect();
		((Activity) mctx).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(rect);
		// top is the status-bar offset of the visible frame. With top 50 and unitSize 60,
		// bottomArea starts at 1280 - 375 - 50 = 855 and is 288 px tall.
		int top = rect.top;
		bottomArea = new AdSlotView(this, 0, screenHeight - unitSize * 625
				/ 100 - top, screenWidth, unitSize * 480 / 100);

		// Runs from the status bar down to 6.25 units above the bottom edge, which is 905 px tall
		// in the example above.
		topArea = new AdSlotView(this, 0, top, screenWidth, screenHeight
				- unitSize * 625 / 100);
	}

	static void startLoadingAnimation(AdPopupController controller) {
		// 3600 degrees over 6000 ms is ten turns about the view's centre. The repeat is infinite,
		// so the spinner keeps turning until something clears its animation.
		RotateAnimation rotate = new RotateAnimation(0, 3600,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotate.setDuration(6000);
		rotate.setRepeatCount(Animation.INFINITE);
		controller.loadingView.startAnimation(rotate);
	}

	static void disableShow(AdPopupController controller) {
		controller.canShow = false;
	}

	public static int getScreenWidth(Activity activity) {
        DisplayMetrics metric = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
}
	
	/**
	 * Places a unitSize square on the bottom edge of rootLayout, so showAd must have created
	 * rootLayout before this is called.
	 */
	private void addBottomView(View v, int left, int bottom) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				unitSize, unitSize);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.setMargins(left, 0, 0, bottom);
		rootLayout.addView(v, params);
	}

	static void closeWithAnimation(AdPopupController controller,
			Activity activity) {
		// Marks the popup as closing, then slides rootLayout down by one screen height in 500 ms.
		// fillAfter keeps it off screen, and AnimationDismissListener is notified when the slide
		// ends.
		controller.isClosing = true;
		TranslateAnimation animaClose = new TranslateAnimation(0, 0, 0,
				getScreenHeight(activity));
		animaClose.setDuration(500);
		animaClose.setFillAfter(true);
		animaClose.setInterpolator(new AccelerateInterpolator(0.1f));
		animaClose.setAnimationListener(new AnimationDismissListener(controller));
		controller.rootLayout.startAnimation(animaClose);
		// Clearing both banner flags here lets a later banner click open a new popup right away,
		// without waiting for ResetFlagTask.
		AdBannerView.browserActive = false;
		AdBannerView.clickGuard = false;
	}

	static void installApk(AdPopupController controller, File apkFile) {
		// Opens the system package installer for a local file URI. FLAG_ACTIVITY_NEW_TASK lets
		// hostContext start the activity in its own task.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile),
				"application/vnd.android.package-archive");
		controller.hostContext.startActivity(intent);
		// register once for package installs; a delayed message ends the wait after ten minutes
		if (!controller.receiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			controller.installReceiver = new PackageAddedReceiver(controller);
			controller.hostContext.registerReceiver(controller.installReceiver,
					filter);
			controller.receiverRegistered = true;
			// installReceiver stays registered until code outside this method unregisters it;
			// msgInstallTimeout is queued so the handler can end the wait.
			controller.handler.sendEmptyMessageDelayed(
					msgInstallTimeout, 600000);
		}
	}

	/**
	 * A null or empty package name counts as installed, so openAdTarget keeps the primary ad URL
	 * in that case. Otherwise the method scans every installed application for an exact name
	 * match.
	 */
	private static boolean isPackageInstalled(Context mctx, String packageName) {
		if (packageName == null || "".equals(packageName))
			return true;
		PackageManager pm = mctx.getPackageManager();
		List<ApplicationInfo> installedPackages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	    for (int i = 0; i < installedPackages.size(); i++) { 
	    	ApplicationInfo info = installedPackages.get(i);
	    	if (info == null)
	    		continue;
	    
	        if (info.packageName.equals(packageName)) {
	            return true;   
	        }
	    }   
	    return false;   
	}

	private static int getScreenHeight(Activity activity) {
		DisplayMetrics metric = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.heightPixels;
	}

	/**
	 * Returns rootLayout when the browser dialog is shown. It returns a detached empty layout when
	 * the link was handled without a dialog (a wtai call or an APK download), so the caller still
	 * sees success. It returns null on any failure.
	 */
	private RelativeLayout showAd(Context mctx, String url) {
		try {

			// Parameter Check
			if (url == null || url.trim().equals(""))
				return null;

			// check permission
			int result = hostContext.getPackageManager().checkPermission(
					"android.permission.ACCESS_NETWORK_STATE",
					hostContext.getPackageName());
			int resultSd = hostContext.getPackageManager().checkPermission(
					"android.permission.WRITE_EXTERNAL_STORAGE",
					hostContext.getPackageName());
			Log.i("result", result + "---" + resultSd);
			// 0 is PackageManager.PERMISSION_GRANTED. Both the network-state and external-storage
			// permissions are needed, otherwise the user gets a toast and nothing opens.
			if (result != 0 || resultSd != 0) {
				showToast("请您查看最新的文档添加新的权限列表!");
				return null;
			}
			
			clickUrl = url;
			// when wtai
			if (url.startsWith(wtaiPrefix)) {
				// phone-call
				if (url.startsWith(wtaiCallPrefix)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("tel:"
									+ url.substring(wtaiCallPrefix.length())));
					hostContext.startActivity(intent);
					
					// The delayed message with zero delay lets ActionHandler react to the call
					// after this method has returned.
					handler.sendEmptyMessageDelayed(msgCall, 0);
					return new RelativeLayout((Activity) mctx);
				}
			}
			// Only the last four characters are compared. A URL shorter than four characters makes
			// substring throw, and the outer catch turns that into null.
			if (url.substring(url.length() - 4).equalsIgnoreCase(".apk")) {
				Log.w("result", "download directly");
				downloadInBackground(url);
				return new RelativeLayout((Activity) mctx);
			}
			// Dismisses any earlier dialog first, so that only one browser dialog belongs to this
			// controller at a time.
			if (dialog != null) {
				dialog.dismiss();
				if (dialog != null) {
					dialog.cancel();
				}
				dialog = null;
			}

			dialog = new BrowserDialog(this, mctx);
			dialog.setOwnerActivity((Activity) mctx);

			Activity activity = (Activity) mctx;

			// add rootLayout
			rootLayout = new RelativeLayout(activity);
			rootLayout.setVisibility(android.view.View.VISIBLE);
			dialog.addContentView(rootLayout, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT));

			// create webview
			webView = new WebView(mctx);

			prefs = hostContext.getSharedPreferences(prefsName,
					Context.MODE_PRIVATE);
			long time = System.currentTimeMillis();
			// lastClear defaults to 0, so the first run always clears the cache. 86400000 * 7 =
			// 604800000 ms still fits in an int.
			long lastClear = prefs.getLong("lastcleartime", 0);
			// clear the web cache once a week
			if (time - lastClear > 86400000 * 7) {

				WebIconDatabase.getInstance().removeAllIcons();
				if (webView != null) {
					webView.clearCache(true);
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putLong("lastcleartime", time);
				editor.commit();
			}

			WebView.enablePlatformNotifications();
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setBuiltInZoomControls(true);
			settings.setAllowFileAccess(true);
			webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
			webView.setWebViewClient(new AdWebViewClient(this));
			webView.setDownloadListener(new DownloadStartListener(this));

			// create webview_background
			backgroundView = new ImageView(activity);
			Bitmap backgroundBitmap = BitmapFactory
					.decodeStream(AdBannerView.class
							.getResourceAsStream("webview_background.png"));
			BitmapDrawable backgroundDrawable = new BitmapDrawable(
					backgroundBitmap);
			backgroundView.setBackgroundDrawable(backgroundDrawable);

			Rect rect = new Rect();
			activity.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(rect);
			int top = rect.top;

			// addView
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, top
							+ getScreenHeight(activity) - unitSize * 6 / 4);
			params.setMargins(0, 0, 0, 0);
			rootLayout.addView(webView, params);

			int screenHeight = getScreenHeight((Activity) hostContext);
			int screenWidth = getScreenWidth((Activity) hostContext);

			int buttonLeft = 0;

			// Offset of each toolbar image inside its sixth-width cell: 45 px in landscape and 25
			// px in portrait when unitSize is 60.
			if (screenHeight < screenWidth) {
				buttonLeft = unitSize * 9 / 12;
			} else {
				buttonLeft = unitSize * 5 / 12;
			}
			introLogo = loadImageView("webview_introduce_logo.png");
			lastButton = loadImageView("webview_last_off.png");
			nextButton = loadImageView("webview_next_off.png");
			refreshButton = loadImageView("webview_web_refresh.png");
			openWebButton = loadImageView("webview_open_web.png");
			exitButton = loadImageView("webview_exit.png");
			loadingView = loadImageView("webview_loading.png");

			RelativeLayout.LayoutParams loadingViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			loadingViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			rootLayout.addView(loadingView, loadingViewParams);

			RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT, unitSize * 6 / 4);
			bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rootLayout.addView(backgroundView, bottomParams);

			// The intro logo sits slightly higher (0.28 unit) than the other toolbar images (0.25
			// unit). Resetting shown lets showIntroLogo fade the logo in once for this dialog.
			addBottomView(introLogo, buttonLeft, unitSize * 28 / 100);
			dialog.shown = false;
			addBottomView(lastButton, screenWidth / 6 + buttonLeft, unitSize / 4);
			addBottomView(nextButton, (screenWidth * 2) / 6 + buttonLeft, unitSize / 4);
			addBottomView(refreshButton, (screenWidth * 3) / 6 + buttonLeft, unitSize / 4);
			addBottomView(openWebButton, (screenWidth * 4) / 6 + buttonLeft, unitSize / 4);
			addBottomView(exitButton, (screenWidth * 5) / 6 + buttonLeft, unitSize / 4);

			if (!dialog.getOwnerActivity().getWindow().isActive()) {
				Log.w("result",
						"=== mDialog.getOwnerActivity().getWindow().isActive()");
			}

			// Without a window the dialog cannot be shown, so the method tears it down and clears
			// the side panel and the browserActive flag before it fails.
			if (dialog.getWindow() != null) {
				dialog.show();
			} else {
				Log.w("result",
						"=== mDialog.show() --> (mDialog.getWindow() == null");
				if (dialog != null) {
					dialog.dismiss();
					if (dialog != null) {
						dialog.cancel();
					}
					dialog = null;
				}
				sidePanel = null;
				AdBannerView.browserActive = false;
				return null;
			}
			adList = null;
			canShow = true;
			AdBannerView.browserActive = false;

			// slide the browser layout in from the bottom
			TranslateAnimation animaBottoms = new TranslateAnimation(0, 0,
					getScreenHeight(activity), 0);
			animaBottoms.setDuration(500);
			animaBottoms.setFillAfter(true);
			animaBottoms
					.setInterpolator(new AccelerateInterpolator(9.8f));

			animaBottoms
					.setAnimationListener(new AnimationResetListener(this));
			rootLayout.startAnimation(animaBottoms);

			canShow = true;
			// The URL is loaded by a posted runnable on a later handler turn, after the dialog has
			// been shown.
			handler.post(new UrlLoadRunnable(this, url));

		} catch (Exception e) {
			Log.i("result", e.toString());
			return null;
		}
		return rootLayout;
	}

	/**
	 * Reads the whole response and joins the lines with no separators. It returns null on any
	 * failure, including a null connection, whose getInputStream call throws inside the try.
	 */
	public static String requestPost(String urlPath) {
		BufferedReader reader = null;
		HttpURLConnection conn = null;
		try {
			conn = openPostConnection(urlPath);
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String temp = null;
			while ((temp = reader.readLine()) != null) {
				sb.append(temp);
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e("result", e.toString());
		} finally {

			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e1) {
				Log.e("result", e1.toString());
			}
			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				Log.e("result", e.toString());
			}
		}
		return null;
	}

	static void clearDialog(AdPopupController controller) {
		controller.dialog = null;
	}

	/**
	 * Routes the ad URL by its scheme prefix. It returns true once an intent starts or the browser
	 * opens, and false for an empty URL, an active click guard or any exception.
	 */
	private boolean openAdTarget() {

		try {

			// Parameter Check
			String url = adInfo.getAdUrl();
			if (url == null || "".equals(url))
				return false;

			// telphone route
			if (url.startsWith("tel")) {
				Intent phoneIntent = null;
				Uri uri = Uri.parse(url);
				// 0 means CALL_PHONE is granted, so the number is called directly; otherwise the
				// dialer opens with the number filled in.
				if (hostContext.getPackageManager().checkPermission(
						"android.permission.CALL_PHONE",
						hostContext.getPackageName()) == 0) {
					phoneIntent = new Intent("android.intent.action.CALL", uri);
				} else {
					phoneIntent = new Intent("android.intent.action.DIAL", uri);
				}
				phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				hostContext.startActivity(phoneIntent);
				return true;
			}

			// sendto route
			if (url.startsWith("smsto")) {
				Uri smsUri = Uri.parse(url);
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
				// The SMS body is taken from adInfo.getImageUrl().
				sendIntent.putExtra("sms_body", adInfo.getImageUrl());
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				hostContext.startActivity(sendIntent);
				return true;
			}

			// sendto mail route
			if (url.startsWith("mailto")) {
				Uri smsUri = Uri.parse(url);
				Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
				sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				hostContext.startActivity(sendIntent);
				return true;
			}

			// map route
			if (url.startsWith("geo")) {
				Uri mapUri = Uri.parse(url);
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
				mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				hostContext.startActivity(mapIntent);
				return true;
			}

			// webview route
			if (!isPackageInstalled(hostContext, adInfo.getPackageName())) {
				url = adInfo.getSecondUrl();
			}

			if (url != null && !"".equals(url)) {
				// String.replace throws on a null replacement, so any null field in adInfo ends in
				// the catch below and returns false.
				url = url.replace("$(ssq)", adInfo.getSsq())
						.replace("$(sid)", adInfo.getTrackingId())
						.replace("$(asq)", adInfo.getAsq())
						.replace("$(aid)", adInfo.getAdId());
			}
			// Ignores a second click while the guard is set. The guard is set here and a
			// ResetFlagTask is queued for 3000 ms later.
			if (AdBannerView.clickGuard) {
				return false;
			}
			AdBannerView.clickGuard = true;
			handler.postDelayed(new ResetFlagTask(this), 3000);
			return showAd(hostContext, url) != null;
		} catch (Exception e) {
			Log.e("CASEE-AD", "open new activity error:" + adInfo.getAdUrl(), e);
		}
		return false;
	}

	/**
	 * Runs at most once per dialog, because of the shown flag, and only after adList has been set.
	 * It needs at least one entry and uses the first entry's bitmap, if any, for a 200 ms fade-in.
	 */
	static void showIntroLogo(AdPopupController controller) {
		if (controller.dialog != null && !controller.dialog.shown
				&& controller.adList != null) {
			HashMap first = (HashMap) controller.adList.get(0);
			Bitmap logoBitmap = (Bitmap) first.get("bitmap");
			controller.dialog.shown = true;
			if (logoBitmap != null) {
				controller.introLogo.setBackgroundDrawable(new BitmapDrawable(
						logoBitmap));
			}
			AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(200);
			fadeIn.setFillAfter(true);
			fadeIn.setInterpolator(new AccelerateInterpolator(0.5f));
			controller.introLogo.startAnimation(fadeIn);
		}
	}

	/**
	 * Goes through the handler with msgToast, so it can be called from a worker thread such as the
	 * download threads.
	 */
	final void showToast(String msg) {
		Bundle b = new Bundle();
		b.putString("toast", msg);
		Message message = new Message();
		message.setData(b);
		message.what = msgToast;
		handler.sendMessageDelayed(message, 0);
	}

	/**
	 * Field initialisers run before the constructor body, so handler already exists when the
	 * constructor or any helper uses it.
	 */
	Handler handler = new ActionHandler(this);

	/**
	 * Decodes a PNG bundled next to the AdBannerView class and sets it as the view's background
	 * rather than its image.
	 */
	private ImageView loadImageView(String file) {
		ImageView imageView = new ImageView(hostContext);
		Bitmap bitmap = BitmapFactory.decodeStream(AdBannerView.class
				.getResourceAsStream(file));
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		imageView.setBackgroundDrawable(bd);
		return imageView;
	}

	/**
	 * Sets 5-second connect and read timeouts and the POST method. It returns null for a null URL,
	 * or when opening the connection threw.
	 */
	private static HttpURLConnection openPostConnection(String urlPath) {
		if (urlPath == null)
			return null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlPath).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
		} catch (Exception e) {
			Log.e("result", e.toString());
		}
		return conn;
	}

	static void clearSidePanel(AdPopupController controller) {
		controller.sidePanel = null;
	}

	/**
	 * Swaps each arrow between its on and off image to match the WebView history. It decodes a
	 * fresh bitmap every time it is called and draws it as the image, on top of the background set
	 * by loadImageView.
	 */
	static void updateNavigationButtons(AdPopupController controller) {
		if (controller.webView.canGoBack()) {
			Bitmap bitmap = BitmapFactory.decodeStream(AdBannerView.class
					.getResourceAsStream("webview_last_on.png"));
			controller.lastButton.setImageBitmap(bitmap);
			controller.lastButton.invalidate();
		} else {
			Bitmap bitmap = BitmapFactory.decodeStream(AdBannerView.class
					.getResourceAsStream("webview_last_off.png"));
			controller.lastButton.setImageBitmap(bitmap);
			controller.lastButton.invalidate();
		}
		if (controller.webView.canGoForward()) {
			Bitmap bitmap = BitmapFactory.decodeStream(AdBannerView.class
					.getResourceAsStream("webview_next_on.png"));
			controller.nextButton.setImageBitmap(bitmap);
			controller.nextButton.invalidate();
		} else {
			Bitmap bitmap = BitmapFactory.decodeStream(AdBannerView.class
					.getResourceAsStream("webview_next_off.png"));
			controller.nextButton.setImageBitmap(bitmap);
			controller.nextButton.invalidate();
		}
	}

	/**
	 * Needs a non-empty adList with non-null title, size, author, fee_type and content, and needs
	 * rootLayout and webView from showAd; otherwise it throws.
	 */
	static void showSidePanel(AdPopupController controller) {
		int screenHeight = getScreenHeight((Activity) controller.hostContext);
		int screenWidth = getScreenWidth((Activity) controller.hostContext);

		// one page per ad, laid out side by side
		controller.sidePanel = new RelativeLayout(controller.hostContext);
		// The panel is five screens wide and 6.25 units tall, with page i starting at x = i *
		// screenWidth. The -4 screen right margin lets it reach past the screen edge, and the
		// 1.45-unit bottom margin keeps it above the 1.5-unit toolbar.
		RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(
				screenWidth * 5, controller.unitSize * 625 / 100);
		panelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		panelParams.setMargins(0, 0, -screenWidth * 4,
				controller.unitSize * 145 / 100);
		controller.sidePanel.setBackgroundColor(Color.argb(250, 77, 118, 189));
		controller.rootLayout.addView(controller.sidePanel, panelParams);

		Bitmap pageBitmap = BitmapFactory.decodeStream(AdBannerView.class
				.getResourceAsStream("webview_side_page.png"));
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		Bitmap rotatedPage = Bitmap.createBitmap(pageBitmap, 0, 0,
				pageBitmap.getWidth(), pageBitmap.getHeight(), matrix, true);
		int pageWidth = pageBitmap.getWidth();
		int pageHeight = pageBitmap.getHeight();

		for (int i = 0; i < controller.adList.size(); i++) {
			ImageView iconView = new ImageView(controller.hostContext);
			Bitmap iconBitmap = (Bitmap) ((HashMap) controller.adList.get(i))
					.get("bitmap");
			iconView.setBackgroundDrawable(new BitmapDrawable(iconBitmap));
			RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
					controller.unitSize * 150 / 100,
					controller.unitSize * 150 / 100);
			iconParams.setMargins(screenWidth * i + controller.unitSize / 3,
					controller.unitSize * 40 / 100, 0, 0);
			controller.sidePanel.addView(iconView, iconParams);

			TextView titleView = new TextView(controller.hostContext);
			String title = (String) ((HashMap) controller.adList.get(i))
					.get("title");
			// Titles longer than 8 characters are cut to 7, then to the first word. For example,
			// "Super Game HD" becomes "Super G" and then "Super".
			if (title.length() > 8) {
				title = title.substring(0, 7);
			}
			if (title.indexOf(" ") != -1) {
				title = title.substring(0, title.indexOf(" "));
			}
			titleView.setText(title);
			titleView.setTextSize(18);
			titleView.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			titleParams.setMargins(screenWidth * i + controller.unitSize * 2,
					controller.unitSize / 4, 0, 0);
			controller.sidePanel.addView(titleView, titleParams);

			TextView sizeView = new TextView(controller.hostContext);
			String size = (String) ((HashMap) controller.adList.get(i))
					.get("size");
			// Values longer than 10 characters are cut to their first 9.
			if (size.length() > 10) {
				size = size.substring(0, 9);
			}
			sizeView.setText(size);
			sizeView.setTextSize(15);
			sizeView.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams sizeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			sizeParams.setMargins((i + 1) * screenWidth - controller.unitSize
					* 4, controller.unitSize / 4, 0, 0);
			controller.sidePanel.addView(sizeView, sizeParams);

			ImageButton button = new ImageButton(controller.hostContext);
			// Only the first page's button is kept, for the bounce animation below.
			if (i == 0) {
				controller.downloadButton = button;
			}
			Bitmap buttonBitmap = BitmapFactory.decodeStream(AdBannerView.class
					.getResourceAsStream("webview_download_icon_up.png"));
			button.setBackgroundDrawable(new BitmapDrawable(buttonBitmap));
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					controller.unitSize, controller.unitSize);
			buttonParams.setMargins((i + 1) * screenWidth
					- buttonBitmap.getWidth() - controller.unitSize / 2,
					controller.unitSize / 2, 0, 0);
			controller.sidePanel.addView(button, buttonParams);
			button.setOnClickListener(new AdClickListener(controller));

			TextView authorView = new TextView(controller.hostContext);
			String author = (String) ((HashMap) controller.adList.get(i))
					.get("author");
			if (author.length() > 10) {
				author = author.substring(0, 9);
			}
			authorView.setText(author);
			authorView.setTextSize(15);
			authorView.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams authorParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			authorParams.setMargins(screenWidth * i + controller.unitSize * 2,
					controller.unitSize * 120 / 100, 0, 0);
			controller.sidePanel.addView(authorView, authorParams);

			TextView feeView = new TextView(controller.hostContext);
			String feeType = (String) ((HashMap) controller.adList.get(i))
					.get("fee_type");
			if (feeType.length() > 10) {
				feeType = feeType.substring(0, 9);
			}
			feeView.setText(feeType);
			feeView.setTextSize(15);
			feeView.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams feeParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			feeParams.setMargins((i + 1) * screenWidth - controller.unitSize
					* 4, controller.unitSize * 120 / 100, 0, 0);
			controller.sidePanel.addView(feeView, feeParams);

			// landscape pages have room for a longer description
			int maxLength;
			if (screenWidth > screenHeight) {
				maxLength = 120;
			} else {
				maxLength = 70;
			}
			TextView contentView = new TextView(controller.hostContext);
			// HTML tags are stripped before truncating to maxLength - 1 characters. The text then
			// gets a red underlined call to action that is rendered through Html.fromHtml.
			String content = ((String) ((HashMap) controller.adList.get(i))
					.get("content")).replaceAll("<[^>]*>", "");
			if (content.length() > maxLength) {
				content = content.substring(0, maxLength - 1);
			}
			contentView.setText(Html.fromHtml("    " + content
					+ "....<font color='red' ><u>点击下载</u></font> !"));
			contentView.setTextSize(15);
			contentView.setTextColor(Color.BLACK);
			RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
					screenWidth, controller.unitSize * 325 / 100);
			// The right margin (4 - i) * screenWidth follows the same five-page width as the
			// panel.
			contentParams.setMargins(screenWidth * i + pageWidth,
					controller.unitSize * 2, (4 - i) * screenWidth + pageWidth,
					0);
			controller.sidePanel.addView(contentView, contentParams);
		}

		controller.shadowOverlay = new RelativeLayout(controller.hostContext);
		controller.shadowOverlay.setBackgroundDrawable(new BitmapDrawable(
				pageBitmap));
		RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(
				pageWidth, pageHeight);
		// The shadow sits at the right edge, 4.65 units above the bottom. Alpha 100 out of 255
		// makes it translucent, and it ignores focus and clicks.
		shadowParams.setMargins(screenWidth - pageBitmap.getWidth(),
				screenHeight - controller.unitSize * 465 / 100, 0, 0);
		controller.shadowOverlay.setVisibility(View.VISIBLE);
		controller.shadowOverlay.setFocusable(false);
		controller.shadowOverlay.setClickable(false);
		controller.shadowOverlay.getBackground().setAlpha(100);
		controller.rootLayout.addView(controller.shadowOverlay, shadowParams);

		controller.hiddenOverlay = new RelativeLayout(controller.hostContext);
		controller.hiddenOverlay.setBackgroundDrawable(new BitmapDrawable(
				rotatedPage));
		RelativeLayout.LayoutParams hiddenParams = new RelativeLayout.LayoutParams(
				pageWidth, pageHeight);
		hiddenParams.setMargins(0, screenHeight - controller.unitSize * 465
				/ 100, 0, 0);
		controller.hiddenOverlay.setVisibility(View.GONE);
		controller.hiddenOverlay.getBackground().setAlpha(100);
		controller.hiddenOverlay.setFocusable(false);
		controller.hiddenOverlay.setClickable(false);
		controller.rootLayout.addView(controller.hiddenOverlay, hiddenParams);

		Bitmap handBitmap = BitmapFactory.decodeStream(AdBannerView.class
				.getResourceAsStream("webview_hand.png"));
		controller.handOverlay = new RelativeLayout(controller.hostContext);
		controller.handOverlay.setBackgroundDrawable(new BitmapDrawable(
				handBitmap));
		RelativeLayout.LayoutParams handParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		handParams.setMargins(screenWidth * 3 / 4, screenHeight
				- controller.unitSize * 465 / 100, 0, 0);
		controller.handOverlay.setVisibility(View.VISIBLE);
		controller.handOverlay.setFocusable(false);
		controller.handOverlay.setClickable(false);
		controller.rootLayout.addView(controller.handOverlay, handParams);

		controller.sidePanel.setVisibility(View.VISIBLE);
		controller.webView.setClickable(false);

		// bounce the first download button
		TranslateAnimation animaBounce = new TranslateAnimation(0, 0, 0,
				controller.unitSize / 4);
		animaBounce.setDuration(500);
		animaBounce.setRepeatCount(3);
		animaBounce.setInterpolator(new AccelerateInterpolator(0.8f));
		controller.downloadButton.startAnimation(animaBounce);

		// slide the hand hint to the left
		TranslateAnimation animaHand = new TranslateAnimation(0,
				-screenWidth * 2 / 4, 0, 0);
		animaHand.setDuration(1000);
		animaHand.setInterpolator(new AccelerateInterpolator(9.8f));
		animaHand.setAnimationListener(new HideViewAnimationListener(controller));
		controller.handOverlay.startAnimation(animaHand);
	}

	static void startBackgroundLoader(AdPopupController controller) {
		// Starts AppListLoader on a new thread each time this is called.
		new Thread(new AppListLoader(controller)).start();
	}
	
	/**
	 * Uses the dialog's currentPage as the index into adList and downloads only a non-blank URL.
	 */
	protected final void openCurrentUrl() {
		HashMap hm = (HashMap) adList.get(this.dialog.currentPage);
		String url = (String) hm.get("url");
		if (url != null && !url.trim().equals(""))
			downloadInBackground(url);
	}
	
	/**
	 * Starts a new thread for each call; repeated calls for the same URL are not merged.
	 */
	protected final void downloadInBackground(String url) {
		new Thread(new ApkDownloader(this,url)).start();
		
	}
	
	@Override
    public final void onClick(View v) {
		Log.i("CASEE-AD", "click ad.");
		// PlatformNotifyThread starts only when openAdTarget reports that the click was handled.
		if (!openAdTarget())
			return;

		new PlatformNotifyThread(this).start();
	}

}
