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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;

final class BrowserDialog extends Dialog {

	final AdPopupController adView;

	private int pageCount = 4;
	int currentPage;
	private int nextPage;

	private Activity activity;

	boolean shown = false;
	private boolean swiping = false;
	private boolean moved;
	private Point touchStart;
	
	public BrowserDialog(AdPopupController adView, Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.adView = adView;
		getWindow().setFlags(1024, 1024);
		setOwnerActivity((Activity)context);
		activity = (Activity) context;
	}

	void updateIndicators() {
		if (this.currentPage == 0) {
			this.adView.hiddenOverlay.setVisibility(View.GONE);
			this.adView.shadowOverlay.setVisibility(View.VISIBLE);
		} else if (this.currentPage == this.pageCount) {
			this.adView.hiddenOverlay.setVisibility(View.VISIBLE);
			this.adView.shadowOverlay.setVisibility(View.GONE);
		} else {
			this.adView.hiddenOverlay.setVisibility(View.VISIBLE);
			this.adView.shadowOverlay.setVisibility(View.VISIBLE);
		}
	}

	private void slideTo(int currentPage, int nextPage) {
		int distance = AdPopupController
				.getScreenWidth((Activity) this.adView.hostContext);
		TranslateAnimation trAnimation = new TranslateAnimation(
				currentPage * -distance, nextPage * -distance, 0.0F, 0.0F);
		trAnimation.setDuration(500L);
		trAnimation.setInterpolator(new AccelerateInterpolator(9.8F));
		trAnimation.setFillAfter(true);
		this.adView.sidePanel.startAnimation(trAnimation);
	}

	private void fadeToggle() {
		if (this.adView.sidePanel.getVisibility() != View.VISIBLE) {
			this.adView.sidePanel.setVisibility(View.VISIBLE);
			AlphaAnimation showAnimation = new AlphaAnimation(0.1F, 1.0F);
			showAnimation.setDuration(300L);
			showAnimation.setFillAfter(true);
			showAnimation.setInterpolator(new AccelerateInterpolator(9.8F));
			showAnimation.setAnimationListener(new ShowOnEndListener(this));
			this.adView.sidePanel.startAnimation(showAnimation);
		} else {
			// clearing the slide's fill-after shift takes the panel back to its first page
			this.adView.sidePanel.clearAnimation();
			this.currentPage = 0;
			this.adView.handOverlay.clearAnimation();
			this.adView.handOverlay.setVisibility(View.GONE);

			this.adView.hiddenOverlay.setVisibility(View.GONE);
			this.adView.shadowOverlay.setVisibility(View.GONE);
			AlphaAnimation hideAnimation = new AlphaAnimation(0.9F, 0.0F);
			hideAnimation.setDuration(300L);
			hideAnimation.setFillAfter(true);
			hideAnimation.setInterpolator(new AccelerateInterpolator(9.8F));
			hideAnimation.setAnimationListener(new HideOnEndListener(this));
			this.adView.sidePanel.startAnimation(hideAnimation);
		}
	}
	

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if ((this.adView.webView != null) && (!this.adView.isClosing) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if (this.adView.webView.canGoBack()) {
				this.adView.webView.goBack();
				return true;
			}
			AdPopupController.closeWithAnimation(this.adView, activity);
			return true;
		}else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}

	@Override
	protected final void onStop() {
		super.onStop();
		WebView.disablePlatformNotifications();
		if (this.adView.dialog != null) {
			this.adView.dialog.dismiss();
			if (this.adView.dialog != null)
				this.adView.dialog.cancel();
			AdPopupController.clearDialog(this.adView);
		}
		AdPopupController.clearSidePanel(this.adView);
		AdBannerView.browserActive=false;
		this.shown = false;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		boolean flag = false;
		Point p = new Point((int)event.getX(), (int)event.getY());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			swiping = false;
			touchStart = p;
			if (this.adView.bottomButton1.contains(p)) {
				if (this.adView.webView.canGoBack()) {
					this.adView.webView.goBack();
					AdPopupController.updateNavigationButtons(this.adView);
				}
				flag = true;
				break;
			}
			if (this.adView.bottomButton2.contains(p)) {
				if (this.adView.webView.canGoForward()) {
					this.adView.webView.goForward();
					AdPopupController.updateNavigationButtons(this.adView);
				}
				flag = true;
				break;
			}
			if (this.adView.bottomButton3.contains(p)) {
				this.adView.webView.reload();
				flag = true;
			}else{
				if (this.adView.bottomButton4.contains(p)) {
					try {
						Intent searchIntent = 
								new Intent("android.intent.action.SEARCH", Uri.parse(this.adView.clickUrl));
						searchIntent.putExtra("query", this.adView.clickUrl);
						this.adView.hostContext.startActivity(searchIntent);
					} catch (ActivityNotFoundException e) {
						try {
							Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(this.adView.clickUrl));
							this.adView.hostContext.startActivity(viewIntent);
						} catch (ActivityNotFoundException e1) {
							
						}
					}
					flag = true;
					break;
				}
				if (this.adView.bottomButton5.contains(p)) {
					AdPopupController.closeWithAnimation(this.adView, activity);
					this.adView.handler.sendEmptyMessageDelayed(1, this.adView.sizeLimit);
					flag = true;
					break;
				}
				if (this.adView.bottomButton0.contains(p)) {
					if (this.shown && this.adView.introLogo != null) {
						this.adView.introLogo.clearAnimation();
						if (this.adView.sidePanel != null) {
							fadeToggle();
							flag = true;
						}else{
							if (this.adView.adList != null && this.adView.adList.size()>0) {
							AdPopupController.showSidePanel(this.adView);
							flag = true;
							}else{
							this.adView.adList = null;
							AdPopupController.startBackgroundLoader(this.adView);
							flag = true;
							}
						}
					}
					break;
				}
				if (this.adView.bottomArea.contains(p)) break;
				if(this.adView.sidePanel != null){
					if(this.adView.sidePanel.getVisibility()==View.VISIBLE && this.adView.topArea.contains(p)){
						this.fadeToggle();
						flag = true;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if(!this.moved) {
				if(this.adView.sidePanel != null) {
					if(this.adView.sidePanel.getVisibility()==View.VISIBLE && this.adView.bottomArea.contains(p)) {
						this.adView.openCurrentUrl();
					}
				}						
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if ((touchStart != null) && ((Math.abs(touchStart.x - p.x) > 8) || (Math.abs(touchStart.y - p.y) > 8))) {
				moved = true;
			}
			if ((this.adView.sidePanel != null) && (this.adView.sidePanel.getVisibility() == 0) && (this.adView.bottomArea.contains(p))
					&& (!this.swiping)) {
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
