package cn.evranex.adsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;

/**
 * 广告请求工具类
 */
public final class AdFetcher
{
    /**
     * Identifiers are cached in static fields for the life of the process. A null or empty value
     * makes the getter look the identifier up again.
     */
    private static String deviceId = null;
    private static String subscriberId = null;
    private static String lineNumber = null;
    private static String networkOperator = null;

    /**
     * Filled on the first call to getCookie from casee_cookie.txt, or newly created there, and
     * reused afterwards.
     */
    private static String cookie = null;
	/**
	 * When true, requestAd makes no network call and builds the result from AdInfo.fromJson with
	 * null.
	 */
	private static boolean offline = false;

    // 是否需要通过cmwap代理连接
    private static boolean useWapProxy = false;
    /**
     * Time of the last route probe in milliseconds. The initial 0 makes the first requestAd call
     * probe at once.
     */
    private static long lastNetworkCheck  = 0;


    /**
     * 请求广告信息
     */
    public static AdInfo requestAd(Context context, CaseeAdView adView)
    {
		AdInfo adInfo = null;

		if (offline) {
			adInfo = AdInfo.fromJson(context, null);
			return adInfo;
		}

		// 检查当前连接类型，2分钟请求一次
		if ((System.currentTimeMillis() - lastNetworkCheck) >= 120000) {
			HttpURLConnection connX = null;
			try {
				URL urlX = new URL("http://wap.adserver.example/wlogo.gif");
				connX = (HttpURLConnection)urlX.openConnection();

			    connX.setRequestMethod("POST");
			    connX.setDoOutput(true);

				connX.setConnectTimeout(5000); // 设置超时
				connX.setReadTimeout(5000);

				// Any status other than 200 switches later requests to the HTTP proxy, as does any
				// exception from the probe.
				useWapProxy = null == connX || 200 != connX.getResponseCode();

			} catch (Exception ex) {
				useWapProxy = true;
			} finally {
				// This is set in finally, so a failed probe also waits 120000 ms (2 minutes)
				// before the next one.
				lastNetworkCheck = System.currentTimeMillis();
				if (null != connX) {
					connX.disconnect();
				}
			}
		
			if (useWapProxy) {
				Log.e("AD-SDK", "network cmwap");
			} else {
				Log.e("AD-SDK", "network cmnet or wifi");
			}
		}

        HttpURLConnection conn = null;
        BufferedWriter bw = null;
        BufferedReader br = null;

        try
        {
            StringBuilder sb = new StringBuilder();

            sb.append("http://wap.adserver.example/mo/SiteAd.ad?b=1");
			// The m parameter is always sent, and is empty unless testing mode is on.
			sb.append("&m=");
			if (CaseeAdView.isTesting())
			{
				sb.append("test");
			}

			sb.append("&s="+CaseeAdView.getAppId());
			
            // openAdConnection returns null if setup fails. The next call then throws, the catch
            // below runs, and the method returns null.
            conn = openAdConnection(context, sb.toString());

            OutputStream os = conn.getOutputStream();

            bw = new BufferedWriter(new OutputStreamWriter(os));
            bw.write(buildRequestParams(context, adView));
            bw.flush();

            br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // The builder is reused for the body. readLine strips line breaks, so the response
            // lines are joined with nothing between them.
            sb.setLength(0);
            String line = "";
            while (null != (line = br.readLine()))
            {
                sb.append(line);
            }

            adInfo = AdInfo.fromJson(context, sb.toString());
        }
        catch (Exception ex)
        {
            Log.e("AD-SDK", ex.getMessage(), ex);
            adInfo = null;
        }
        finally
        {
            try
            {
		    	if (null != br)
		    	{
                    br.close();
		    	}
		    	
		    	// Closing the writer has its own try, so an error there does not skip disconnect.
		    	try
		    	{
			    	if (null != bw)
			    	{
	                     bw.close();
			    	}
		    	}
		    	catch (Exception ex)
		    	{
		    		ex.printStackTrace();
		    	}

		    	if (null != conn)
		    	{
		    		conn.disconnect();
		    	}
            }
            catch (Exception ex)
            {
                Log.e("AD-SDK", ex.getMessage(), ex);
                // An error while closing discards a result that was already parsed.
                adInfo = null;
            }
        }

        return adInfo;
    }


    private static String getDeviceId(Context context) {
        if (null != deviceId && !"".equals(deviceId)) {
            return deviceId;
        }

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	if (null != tm)
        	{
        		deviceId = tm.getDeviceId();
        	}

        	if (null == deviceId)
        	{
        		deviceId = "";
        	}
        }

        if (null == deviceId || "".equals(deviceId))
        {
        	deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }


        if (null == deviceId || "".equals(deviceId))
        {
        	deviceId = "android_id";
        }

        if (null == deviceId) {
    		deviceId = "";
    	}

        if (null == deviceId || "".equals(deviceId)) {
            Log.i("AD-SDK", "cannot get device id.");

        }

        Log.i("AD-SDK", "create device id=" + deviceId);

        return deviceId;
    }

    /**
     * MD5 of the input with a fixed suffix, as 32 lowercase hex characters. getBytes uses the
     * platform charset. If the digest throws, the preset default string is returned.
     */
    private static String getAuthToken(String str)
    {
        String hex = "00000000000000000000000000000000";
        try
        {
             MessageDigest md5 = MessageDigest.getInstance("MD5");
        	 StringBuffer sb = new StringBuffer(str);
    	     sb.append("SALT_PLACEHOLDER");
             byte [] bytes = md5.digest(sb.toString().getBytes());
             hex = toHex(bytes);
        }
        catch (Exception ex)
        {
        }

        return hex;
    }

    /**
     * Two characters per byte, high nibble first. The mask undoes sign extension: byte -1 gives
     * "ff", and 0x0A gives "0a". 48 is '0' and 97 is 'a'.
     */
    private static String toHex(byte[] buffer)
    {
        StringBuffer sb = new StringBuffer();
       	 for (int i = 0; i < buffer.length; i++) {
       		 // 先高4位，后低4位
       		 int nibble = buffer[i] >>> 4 & 0xf;
       		 for (int j = 0; j < 2; j++) {
       			 if (nibble >= 0 && nibble <= 9) {
       				 sb.append((char)(nibble + 48));
       			 } else {
       				 sb.append((char)(nibble - 10 + 97));
       			 }
       			 nibble = buffer[i] & 0xf;
       		 }
       	 }
       	 return sb.toString();
   }


    /**
     * Returns null for a null url or when setup throws, so callers must handle null. The route
     * depends on useWapProxy from the last probe.
     */
    public static HttpURLConnection openAdConnection(Context context, String url)
    {
    	if (url == null)
    	{
    		return null;
    	}

    	HttpURLConnection conn = null;

        try
        {
        	if (!useWapProxy)
        	{
        		URL adUrl = new URL(url);
            	conn = (HttpURLConnection)adUrl.openConnection();
	            conn.setRequestMethod("POST");
	            conn.setDoOutput(true);
	            conn.setRequestProperty("User-Agent", "Android-ADSDK");
	            conn.setRequestProperty("Cookie", getCookie(context));
	            conn.setConnectTimeout(20000);
	            conn.setReadTimeout(20000);
        	}
        	else
        	{
        		URL adUrl = new URL(url);
	            // Proxy host and port come from system properties, with built-in defaults. A
	            // non-numeric port throws, is caught and logged, and the method returns null.
	            Proxy wapProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(System.getProperty("adsdk.wapProxyHost", "10.0.0.172"),
	            		Integer.parseInt(System.getProperty("adsdk.wapProxyPort", "80"))));
	            conn = (HttpURLConnection)adUrl.openConnection(wapProxy);
	            conn.setRequestMethod("POST");
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            conn.setRequestProperty("User-Agent", "Android-ADSDK");
	            conn.setRequestProperty("Cookie", getCookie(context));
	            conn.setConnectTimeout(20000);
	            conn.setReadTimeout(20000);
        	}
        }
        catch (Exception ex)
        {
            Log.e("AD-SDK", ex.getMessage(), ex);
        }

        return conn;
    }

    /**
     * Without READ_PHONE_STATE the cached value stays null, and StringBuilder then appends the
     * text "null".
     */
    private static String getSubscriberId(Context context)
    {
        if (null != subscriberId && !"".equals(subscriberId))
        {
            return subscriberId;
        }

        if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
        	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        	if (null != tm)
        	{
        		subscriberId = tm.getSubscriberId();
        	}

        	if (null == subscriberId)
        	{
        		subscriberId = "";
        	}
        }

        return subscriberId;
    }

    /**
     * Builds the POST body. Values are appended without URL encoding.
     */
    static String buildRequestParams(Context context, CaseeAdView adView)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("imei=").append(getDeviceId(context));
        sb.append("&cid=").append(CaseeAdView.getChannelId());
        sb.append("&imsi=").append(getSubscriberId(context));
        sb.append("&ll=");
        if (CaseeAdView.locationFetcher != null)
        {
        	sb.append(CaseeAdView.locationFetcher.getLatLng());
        }
        sb.append("&v=").append("3.0");
        sb.append("&osv=").append(CaseeAdView.getOsVersion());
        sb.append("&ml=").append(CaseeAdView.getDeviceModel());
        sb.append("&bid=").append(CaseeAdView.getDeviceId());

        sb.append("&nt=");
        if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null != cm)
            {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (null != ni)
                {
                    sb.append(ni.getTypeName());
                }
            }
        }

        sb.append("&l1n=");
        // The line number and the operator below are looked up again until they become non-empty.
        // Without READ_PHONE_STATE they stay null and are appended as "null".
        if (null == lineNumber || "".equals(lineNumber))
        {
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
            	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            	if (null != tm)
            	{
            		lineNumber = tm.getLine1Number();
            	}

            	if (null == lineNumber)
            	{
            		lineNumber = "";
            	}
            }
        }
        sb.append(lineNumber);

        sb.append("&so=");
        if (null == networkOperator || "".equals(networkOperator))
        {
            if (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
            	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            	if (null != tm)
            	{
            		networkOperator = tm.getNetworkOperator();
            	}

            	if (null == networkOperator)
            	{
            		networkOperator = "";
            	}
            }
        }
        sb.append(networkOperator);

        sb.append("&pa=");
        sb.append(context.getPackageName());

		// aid is sent only when ad data exists. ver, h and w are sent for any non-null adView.
		if (null != adView && null != adView.getAdData())
		{
			// 广告id
			sb.append("&aid=");
			sb.append(adView.getAdData().getAdId());
		}
		
		if (null != adView)
		{
			// 广告版本号
			sb.append("&ver=").append(adView.getAdVersion());
			// 广告高度
			sb.append("&h=").append(adView.getAdHeight());
			// 广告宽度
			sb.append("&w=").append(adView.getAdWidth());
		}

		if (null != adView && CaseeAdView.isFullScreen())
		{
			sb.append("&isf=").append(CaseeAdView.isFullScreen());
			sb.append("&scor=").append(adView.getScreenOrientation());
		}
		
        // 认证token
        sb.append("&auth=")
          .append(getAuthToken(new StringBuilder(getDeviceId(context)).append(getSubscriberId(context)).toString()));

        return sb.toString();
    }

	/**
	 * Reads up to 255 chars from the private file. If nothing is read, it creates
	 * "caseeuid=<current millis>; Path=/" and overwrites the file. A failed write still returns
	 * the in-memory cookie.
	 */
	private static String getCookie(Context context)
	{
		if (null == cookie || "".equals(cookie))
		{
			FileInputStream in = null;
			FileOutputStream out = null;

			char buf[] = new char[255];

			InputStreamReader isr = null;
			OutputStreamWriter osw = null;
			try
			{
				in = context.openFileInput("casee_cookie.txt");
				isr = new InputStreamReader(in);
				int len = isr.read(buf);
				cookie = new String(buf, 0, len);
			}
			catch (Exception ex)
			{
			}
			finally
			{
				try
				{
					if (in != null)
					{
						in.close();
					}

					if (isr != null)
					{
						isr.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

			try
			{
				if (null == cookie || "".equals(cookie))
				{
					cookie = new StringBuilder().append("caseeuid=").append(System.currentTimeMillis()).append("; Path=/").toString();
					out = context.openFileOutput("casee_cookie.txt", Context.MODE_PRIVATE);
					osw = new OutputStreamWriter(out);
					osw.write(cookie);
					osw.flush();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (null != out)
					{
						out.close();
					}

					if (null != osw)
					{
						osw.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return cookie;
	}
}
