package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evranex.adsdk.gifview.AnimatedGifView;

/**
 * One banner inside CaseeAdView: the ad's icon or GIF, its text and the recommend badge. A click
 * opens the ad through an AdPopupController. The popup's PNGs are read beside this class.
 */
final class AdBannerView extends RelativeLayout {
	/** 浏览器弹窗处于活动状态 */
	static boolean browserActive = false;
	/** 3秒内的重复点击保护 */
	static boolean clickGuard = false;

	/**
	 * Drives the GIF's frames; its message 0 is sent once from the constructor and after that by
	 * refreshAd.
	 */
	private final AdRefreshHandler refreshHandler = new AdRefreshHandler(this);
	private AnimatedGifView gifView;

	AdBannerView(Context context, AdInfo adInfo, CaseeAdView adView) {
		super(context);
		setBackgroundColor(adView.getBackgroundColor());
		float density = getResources().getDisplayMetrics().density;
		// side by side in a horizontal banner, top to bottom in a vertical one; the icon is as large as the banner is thick
		boolean vertical = adView.isVertical();
		// The thickness is the width of a vertical banner and the height of a horizontal one.
		int thickness = vertical ? adView.getAdWidth() : adView.getAdHeight();
		// A thickness of 0 or less, meaning not known yet, lets the icon wrap its content.
		int size = thickness > 0 ? thickness : LayoutParams.WRAP_CONTENT;

		// The GIF view is used only when createGifView returns one; otherwise the static icon is
		// shown.
		View icon = adInfo.isGif() ? (gifView = adInfo.createGifView()) : null;
		if (icon == null) {
			ImageView imageView = new ImageView(context);
			imageView.setImageDrawable(adInfo.getIcon());
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon = imageView;
		}
		// Generated ids are needed because the text's rules below refer to the icon and the badge.
		icon.setId(View.generateViewId());
		LayoutParams iconParams = new LayoutParams(size, size);
		iconParams.addRule(vertical ? CENTER_HORIZONTAL : CENTER_VERTICAL);
		addView(icon, iconParams);

		ImageView badge = new ImageView(context);
		badge.setId(View.generateViewId());
		Bitmap badgeBitmap = AdInfo.getRecommendIcon(density);
		// Without a bitmap the badge stays an empty ImageView that still anchors the text's edge.
		if (badgeBitmap != null) {
			badge.setImageBitmap(badgeBitmap);
		}
		LayoutParams badgeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		badgeParams.addRule(ALIGN_PARENT_RIGHT);
		badgeParams.addRule(vertical ? ALIGN_PARENT_BOTTOM : ALIGN_PARENT_TOP);
		addView(badge, badgeParams);

		TextView text = new TextView(context);
		text.setText(adInfo.getAdText());
		text.setTextColor(adView.getTextColor());
		text.setTextSize(adView.getTextSize());
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setPadding((int) (4 * density), 0, 0, 0);
		LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textParams.addRule(vertical ? BELOW : RIGHT_OF, icon.getId());
		textParams.addRule(vertical ? ABOVE : LEFT_OF, badge.getId());
		addView(text, textParams);

		setOnClickListener(new AdPopupController(context, adInfo, adView));
		if (gifView != null) {
			// Only a GIF banner starts the frame loop; after that, each refreshAd schedules the
			// next frame.
			refreshHandler.sendEmptyMessage(0);
		}
	}

	/** Redraws the banner; a GIF banner asks for its next frame. */
	void refreshAd() {
		invalidate();
		if (gifView != null) {
			gifView.invalidate();
			// A frame every 100 ms, which is about 10 frames a second.
			refreshHandler.sendEmptyMessageDelayed(0, 100);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Pending frame messages are dropped, so the loop stops once the banner leaves the window.
		refreshHandler.removeMessages(0);
	}
}
