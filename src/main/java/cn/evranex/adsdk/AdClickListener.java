/*
 * Forwards every click on the view it is attached to to AdPopupController.openCurrentUrl and keeps
 * no state of its own.
 */
package cn.evranex.adsdk;

import android.view.View;

final class AdClickListener implements View.OnClickListener {
  private AdPopupController hub;

  AdClickListener(AdPopupController webViewHub) {
    this.hub = webViewHub;
  }
  public final void onClick(View v) {
    this.hub.openCurrentUrl();
  }
}
