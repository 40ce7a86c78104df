package cn.evranex.adsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异步线程 - 应用列表请求工具类
 */
final class AppListLoader implements Runnable
{
	private AdPopupController host;
	
	AppListLoader(AdPopupController owner)
	{
		host = owner;
	}
	
	@Override
	public final void run()
	{
        // Runs off the UI thread. The result reaches the UI only through the handler message
        // msgDialogReady.
        try
        {
        	String url = "http://appstore.example/sdkapi.php";
		    String appListHtml = AdPopupController.requestPost(url);
		    if (AdBannerView.browserActive)
		    {
		    	if (appListHtml != null)
		    	{
				    // Keeps the text from the first '{' to the last '}'. If there is no brace,
				    // substring throws and the error is only logged.
				    int indexStart = appListHtml.indexOf("{");
				    int indexEnd = appListHtml.lastIndexOf("}");
				    String jsonStr = appListHtml.substring(indexStart, indexEnd + 1);
				    List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
					JSONObject jsonRoot = new JSONObject(jsonStr);
					if (!jsonRoot.isNull("list"))
					{
						JSONArray listArray = jsonRoot.getJSONArray("list");
						JSONObject listItem = null;
						for (int i = 0;listArray != null && i < listArray.length(); i++)
						{
							Map<String, Object> map = new HashMap<String, Object>();
							listItem = listArray.getJSONObject(i);

							// A missing key throws JSONException, which drops the whole list.
							map.put("m", listItem.getString("m"));
							map.put("cid", listItem.getString("cid"));
							map.put("id", listItem.getString("id"));
							map.put("title", listItem.getString("title"));
							String imgUrl = listItem.getString("logo");
							map.put("logo", imgUrl); 
							Bitmap bitmap = null;
							Drawable drawable = ImageCache.loadDrawable(host.hostContext, imgUrl);
							
							if (null != drawable)
							{
								bitmap = ((BitmapDrawable)drawable).getBitmap();
							}
							
							if (bitmap == null)
							{
								// When no logo could be loaded, the bundled logo.png is used
								// instead.
								InputStream logoStream = AdBannerView.class.getResourceAsStream("logo.png");
								bitmap = BitmapFactory.decodeStream(logoStream);
								logoStream.close();
							}
							
							map.put("bitmap", bitmap);
							map.put("author", listItem.getString("author"));
							map.put("size", listItem.getString("size"));
							map.put("fee_type", listItem.getString("fee_type"));
							map.put("content", listItem.getString("content"));
							map.put("url", listItem.getString("url"));
							
		                    data.add(map);
		                    
		                    // Stops early if browserActive is cleared while items are loading.
		                    if (!AdBannerView.browserActive)
		                    {
		                    	return;
		                    }
						}
	        		}
					
					// Only a list of exactly 5 items is handed to the host. Any other count is
					// logged and dropped.
					if(data.size() == 5)
					{
					    host.adList = data;
			    		host.handler.sendEmptyMessageDelayed(AdPopupController.msgDialogReady, 0);
					}
					else
						Log.i("result", "  get 5 App Detail Data failed!");
		    	}
			}
		}
        catch(Exception e)
		{
			Log.e("result", e.toString());
		}
	}
}
