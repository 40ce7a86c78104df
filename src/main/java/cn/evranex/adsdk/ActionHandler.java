/*
 * Dispatches message codes sent by AdPopupController, so the dialog, toast and receiver work runs
 * on the thread that owns this handler rather than on the sender's thread. Every case works
 * through the controller passed to the constructor, and this class keeps no other state.
 */
package cn.evranex.adsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

final class ActionHandler extends Handler {
  private AdPopupController hub;

  ActionHandler(AdPopupController webViewHub) {
    this.hub = webViewHub;
  }
  
  /**
   * msgCall closes the dialog and resets browserActive, msgDialogReady shows the intro logo once the app list is in,
   * msgToast shows the "toast" string, and msgInstallTimeout unregisters the install receiver.
   */
  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case AdPopupController.msgCall:
        if (this.hub.dialog != null) {
          if (this.hub.dialog.isShowing()) {
            // dismiss is called only while the dialog is showing, and cancel follows only if the
            // field is still non-null at that point.
            this.hub.dialog.dismiss();
            if(this.hub.dialog != null) {
            	this.hub.dialog.cancel();
            }
          }
          // The side panel is cleared whenever a dialog object exists, even if it was not showing.
          AdPopupController.clearSidePanel(hub);
        }
        // This runs even when there is no dialog, so after a close message the flag is always
        // false.
        AdBannerView.browserActive = false;
        break;
      case AdPopupController.msgDialogReady:
        AdPopupController.showIntroLogo(hub);
        break;
      case AdPopupController.msgToast:
        Bundle data = msg.getData();
        String toast = data.getString("toast");
        // hostContext must be an Activity here, or the cast throws ClassCastException.
        Toast.makeText((Activity) hub.hostContext, toast, Toast.LENGTH_LONG).show();
        break;
      case AdPopupController.msgInstallTimeout:
    	  // unregisterReceiver throws when the receiver is not registered, and the empty catch
    	  // drops that, so a late timeout message does nothing.
    	  try{
    		  hub.hostContext.unregisterReceiver(hub.installReceiver);
    		  Log.i("result","/*******************************************/");
    		  Log.i("result"," handler isUnregistMyReceiver ");
    		 }catch(Exception e){
    			}
    	  break;
      default:
        break;
    }
  }
}
