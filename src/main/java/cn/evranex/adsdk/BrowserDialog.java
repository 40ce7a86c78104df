/*
 * Shows the ad browser as a full-screen translucent dialog and turns touches and the back key into
 * actions on views held by AdPopupController. Presses on the controller's bottom button areas
 * drive the WebView's back, forward and reload, open the click URL in another app, close the
 * browser, or toggle a side panel of ads. Horizontal drags in the bottom area page that panel with
 * a slide animation, and updateIndicators keeps two overlays in step with the page. onStop clears
 * the controller's dialog and side panel and resets the shown and browserActive flags.
 */
package cn.evranex.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

final class BrowserDialog extends Dialog {

	final AdPopupController controller;

	/**
	 * currentPage runs from 0 to pageCount inclusive, giving five panel positions.
	 */
	private int pageCount = 4;
	int currentPage;
	private int nextPage;

	private Activity activity;

	boolean shown = false;
	private boolean swiping = false;
	/**
	 * Set once a drag strays more than 8 pixels from touchStart, so the release is not treated as
	 * a tap.
	 */
	private boolean moved;
	private Point touchStart;
	
	public BrowserDialog(AdPopupController controller, Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.controller = controller;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The context is cast to Activity, so any other Context type throws ClassCastException
		// here.
		setOwnerActivity((Activity)context);
		activity = (Activity) context;
	}

	void updateIndicators() {
		if (this.currentPage == 0) {
			this.controller.hiddenOverlay.setVisibility(View.GONE);
			this.controller.shadowOverlay.setVisibility(View.VISIBLE);
		} else if (this.currentPage == this.pageCount) {
			this.controller.hiddenOverlay.setVisibility(View.VISIBLE);
			this.controller.shadowOverlay.setVisibility(View.GONE);
		} else {
			this.controller.hiddenOverlay.setVisibility(View.VISIBLE);
			this.controller.shadowOverlay.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Offsets are page index times screen width, so on a 720 pixel screen going from page 1 to 2
	 * animates from -720 to -1440; fill-after holds the panel there once the 500 ms animation
	 * ends.
	 */
	private void slideTo(int currentPage, int nextPage) {
		int distance = AdPopupController
				.getScreenWidth((Activity) this.controller.hostContext);
		TranslateAnimation trAnimation = new TranslateAnimation(
				currentPage * -distance, nextPage * -distance, 0.0F, 0.0F);
		trAnimation.setDuration(500L);
		trAnimation.setInterpolator(new AccelerateInterpolator(9.8F));
		trAnimation.setFillAfter(true);
		this.controller.sidePanel.startAnimation(trAnimation);
	}

	/**
	 * Fades the panel in when it is not visible; otherwise resets it to page 0, hides the hand and
	 * both overlays, and fades it out.
	 */
	private void fadeToggle() {
		if (this.controller.sidePanel.getVisibility() != View.VISIBLE) {
			this.controller.sidePanel.setVisibility(View.VISIBLE);
			AlphaAnimation showAnimation = new AlphaAnimation(0.1F, 1.0F);
			showAnimation.setDuration(300L);
			showAnimation.setFillAfter(true);
			showAnimation.setInterpolator(new AccelerateInterpolator(9.8F));
			showAnimation.setAnimationListener(new ShowOnEndListener(this));
			this.controller.sidePanel.startAnimation(showAnimation);
		} else {
			// clearing the slide's fill-after shift takes the panel back to its first page
			this.controller.sidePanel.clearAnimation();
			this.currentPage = 0;
			this.controller.handOverlay.clearAnimation();
			this.controller.handOverlay.setVisibility(View.GONE);

			this.controller.hiddenOverlay.setVisibility(View.GONE);
			this.controller.shadowOverlay.setVisibility(View.GONE);
			AlphaAnimation hideAnimation = new AlphaAnimation(0.9F, 0.0F);
			hideAnimation.setDuration(300L);
			hideAnimation.setFillAfter(true);
			hideAnimation.setInterpolator(new AccelerateInterpolator(9.8F));
			hideAnimation.setAnimationListener(new HideOnEndListener(this));
			this.controller.sidePanel.startAnimation(hideAnimation);
		}
	}
	

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back first walks the WebView history and closes the browser only when none is left,
		// consuming the key either way; with no WebView or while closing, the default handling
		// applies.
		if ((this.controller.webView != null) && (!this.controller.isClosing) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (this.controller.webView.canGoBack()) {
				this.controller.webView.goBack();
				return true;
			}
			AdPopupController.closeWithAnimation(this.controller, activity);
			return true;
		}else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	protected final void onStop() {
		super.onStop();
		WebView.disablePlatformNotifications();
		if (this.controller.dialog != null) {
			this.controller.dialog.dismiss();
			if (this.controller.dialog != null)
				this.controller.dialog.cancel();
			AdPopupController.clearDialog(this.controller);
		}
		AdPopupController.clearSidePanel(this.controller);
		AdBannerView.browserActive=false;
		this.shown = false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		Point p = new Point((int)event.getX(), (int)event.getY());
		switch (event.getAction()) {
		// Each press starts a new gesture. The drift and swipe flags are cleared and the start
		// point is saved for MOVE and UP. Button areas are tested in the order 1, 2, 3, 4, 5, 0,
		// and the first one that holds the point wins.
		case MotionEvent.ACTION_DOWN:
			moved = false;
			swiping = false;
			touchStart = p;
			if (this.controller.bottomButton1.contains(p)) {
				if (this.controller.webView.canGoBack()) {
					this.controller.webView.goBack();
					AdPopupController.updateNavigationButtons(this.controller);
				}
				flag = true;
				break;
			}
			if (this.controller.bottomButton2.contains(p)) {
				if (this.controller.webView.canGoForward()) {
					this.controller.webView.goForward();
					AdPopupController.updateNavigationButtons(this.controller);
				}
				flag = true;
				break;
			}
			if (this.controller.bottomButton3.contains(p)) {
				this.controller.webView.reload();
				flag = true;
			}else{
				if (this.controller.bottomButton4.contains(p)) {
					try {
						// Tries a search activity with the click URL as the query, falls back to a
						// view intent, and does nothing if neither can be resolved.
						Intent searchIntent = 
								new Intent("android.intent.action.SEARCH", Uri.parse(this.controller.clickUrl));
						searchIntent.putExtra("query", this.controller.clickUrl);
						this.controller.hostContext.startActivity(searchIntent);
					} catch (ActivityNotFoundException e) {
						try {
							Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.controller.clickUrl));
							this.controller.hostContext.startActivity(viewIntent);
						} catch (ActivityNotFoundException e1) {
							
						}
					}
					flag = true;
					break;
				}
				if (this.controller.bottomButton5.contains(p)) {
					AdPopupController.closeWithAnimation(this.controller, activity);
					// msgCall reaches the controller's handler closeDelay milliseconds after the
					// close animation starts.
					this.controller.handler.sendEmptyMessageDelayed(AdPopupController.msgCall, this.controller.closeDelay);
					flag = true;
					break;
				}
				if (this.controller.bottomButton0.contains(p)) {
					// Acts only once shown is set and introLogo exists. An existing panel is
					// toggled; otherwise a non-empty adList is shown, and a null or empty one is
					// cleared and loaded again in the background.
					if (this.shown && this.controller.introLogo != null) {
						this.controller.introLogo.clearAnimation();
						if (this.controller.sidePanel != null) {
							fadeToggle();
							flag = true;
						}else{
							if (this.controller.adList != null && this.controller.adList.size()>0) {
							AdPopupController.showSidePanel(this.controller);
							flag = true;
							}else{
							this.controller.adList = null;
							AdPopupController.startBackgroundLoader(this.controller);
							flag = true;
							}
						}
					}
					break;
				}
				if (this.controller.bottomArea.contains(p)) break;
				if(this.controller.sidePanel != null){
					if(this.controller.sidePanel.getVisibility()==View.VISIBLE && this.controller.topArea.contains(p)){
						this.fadeToggle();
						flag = true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Tapping bottomArea without drifting, while the panel is visible, opens the current
			// URL.
			if(!this.moved) {
				if(this.controller.sidePanel != null) {
					if(this.controller.sidePanel.getVisibility()==View.VISIBLE && this.controller.bottomArea.contains(p)) {
						this.controller.openCurrentUrl();
					}
				}						
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if ((touchStart != null) && ((Math.abs(touchStart.x - p.x) > 8) || (Math.abs(touchStart.y - p.y) > 8))) {
				moved = true;
			}
			if ((this.controller.sidePanel != null) && (this.controller.sidePanel.getVisibility() == View.VISIBLE) && (this.controller.bottomArea.contains(p))
					&& (!this.swiping)) {
				// A leftward drag over 20 pixels moves forward a page unless already on the last
				// one. For example, start x 300 and current x 270 differ by 30, moving page 1 to
				// 2. A rightward drag moves back unless on page 0. swiping then blocks further
				// changes until the next press.
				if (touchStart.x - p.x > 20) {
					if (this.currentPage >= this.pageCount)
						break;
					this.nextPage = (1 + this.currentPage);
					slideTo(this.currentPage, this.nextPage);
					this.currentPage = (1 + this.currentPage);
					updateIndicators();
					this.swiping = true;
					flag = true;
				}
				if ((p.x - touchStart.x > 20) && (this.currentPage > 0)) {
					this.nextPage = (this.currentPage - 1);
					slideTo(this.currentPage, this.nextPage);
					this.currentPage = (-1 + this.currentPage);
					updateIndicators();
					this.swiping = true;
					flag = true;
				}
			}
			break;
		}
		if (!flag) flag = super.onTouchEvent(event);
		return flag;
	}

}
