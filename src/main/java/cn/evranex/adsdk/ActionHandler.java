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
   * 1 closes the dialog and resets browserActive, 2 shows the intro logo once the app list is in, 3 shows the "toast" string,
   * and 4 unregisters the install receiver.
   */
  @Override
  public final void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        if (this.hub.dialog != null) {
          if (this.hub.dialog.isShowing()) {
            this.hub.dialog.dismiss();
            if(this.hub.dialog != null) {
            	this.hub.dialog.cancel();
            }
          }
          AdPopupController.clearSidePanel(hub);
        }
        AdBannerView.browserActive = false;
        break;
      case 2:
        AdPopupController.showIntroLogo(hub);
        break;
      case 3:
        Bundle data = msg.getData();
        String toast = data.getString("toast");
        // hostContext must be an Activity, or this cast throws.
        Toast.makeText((Activity) hub.hostContext, toast, Toast.LENGTH_LONG).show();
        break;
      case 4:
    	  // Unregistering twice throws, and the exception is ignored.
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
