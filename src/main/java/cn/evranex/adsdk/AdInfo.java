/*
 * Parses one ad response from a JSON string into a record that only its own code can set, and
 * supplies the ad's display resources. fromJson is the only way to create one, since the
 * constructor is private. getIcon lazily loads and caches the logo through ImageCache and falls
 * back to the platform default app icon. createGifView streams the same logo URL into an
 * AnimatedGifView. getAdText and getAdUrl return fixed placeholders when their field was absent.
 */
package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.InputStream;

import cn.evranex.adsdk.gifview.AnimatedGifView;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo {
	private String logoUrl;// 图片链接
	private String imageUrl;// 推荐图链接

	private String adId;  //广告ID
	private String trackingId;//追踪广告Id
	private String adText;// 广告文字
	private Drawable icon;// 图标

	private boolean video;//是否是视频
	
	private boolean gif;//是否是gif图

	/**
	 * Set from "type", and 0 when that key is missing.
	 */
	private int adType;// 广告类型

	private String adUrl;// 广告地址
	private String targetUrl;// 目标地址
	
	private String secondUrl;//二次点击链接地址

	private String defaultLabel = "示例推荐";
	private String asq;
	private String ssq;
	private String richType;// 富媒体类型
	public String status = "测试状态";
	private boolean loaded = false;
	
	private String packageName;//软件广告的包名

	/**
	 * Stays -1 when "it" is missing or not an integer, and AdFetchThread reads -1 as "use the
	 * default interval".
	 */
	private int it = -1;// 刷新时间

	/**
	 * Used for resource and cache access by getIcon, loadDefaultIcon and createGifView.
	 */
	private Context context;

	private AdInfo(Context context) {
		this.context = context;
	}

	
	public static AdInfo fromJson(Context context, String json) {
		AdInfo info = null;
		// Null, empty, or text with no '{' is logged and rejected before parsing.
		if (json == null || "".equals(json) || json.indexOf("{") == -1) {
			Log.e("EXAMPLE-AD", "JSON = " + json);
			return null;
		}
		try {
			info = new AdInfo(context);
			JSONObject jsonObject = new JSONObject(json);

			// getString throws JSONException for a missing key, so a response lacking ulogo,
			// adtext1, adurl, url, adid, asq or ssq makes fromJson return null. The later keys use
			// optString and may be absent.
			String logoUrl = jsonObject.getString("ulogo");
			if (logoUrl != null && !"".equals(logoUrl)) {
				// The extension is the text after the last '.', compared without regard to case.
				// For example, "a/b.GIF" sets gif and "clip.3gp" sets video. With no '.',
				// lastIndexOf gives -1 and the whole trimmed string is compared.
				if(logoUrl.trim().substring(logoUrl.trim().lastIndexOf(".")+1).equalsIgnoreCase("gif")){
					info.gif = true;
				}
				if(logoUrl.trim().substring(logoUrl.trim().lastIndexOf(".")+1).equalsIgnoreCase("mp4") || logoUrl.trim().substring(logoUrl.trim().lastIndexOf(".")+1).equalsIgnoreCase("3gp")){
					info.video = true;
				}
				// The untrimmed value is stored.
				info.logoUrl = logoUrl;

			}

			String adText = jsonObject.getString("adtext1");
			if (adText != null && !"".equals(adText)) {
				info.adText = adText;
			}

			String adUrl = jsonObject.getString("adurl");
			if (adUrl != null && !"".equals(adUrl)) {
				info.adUrl = adUrl;
			}

			String targetUrl = jsonObject.getString("url");
			if (targetUrl != null && !"".equals(targetUrl)) {
				info.targetUrl = targetUrl;
			}

			String adId = jsonObject.getString("adid");
			if (adId != null && !"".equals(adId)) {
				info.adId = adId;
			}

			String asq = jsonObject.getString("asq");
			if (asq != null && !"".equals(asq)) {
				info.asq = asq;
			}

			String ssq = jsonObject.getString("ssq");
			if (ssq != null && !"".equals(ssq)) {
				info.ssq = ssq;
			}

			String type = jsonObject.optString("type", "0");
			if (type != null && !"".equals(type)) {
				// A non-numeric "type" throws NumberFormatException, which the JSONException catch
				// does not handle, so it leaves fromJson.
				info.adType = Integer.parseInt(type);
			}
			
			String packageName = jsonObject.optString("pName");
			if (packageName != null && !"".equals(packageName)) {
				info.packageName = packageName;
			}
			
			String secondUrl = jsonObject.optString("secondUrl");
			if (secondUrl != null && !"".equals(secondUrl)) {
				info.secondUrl = secondUrl;
			}
			
			String richType = jsonObject.optString("richtype");
			if (richType != null && !"".equals(richType)) {
				info.richType = richType;
			}
			
			String it = jsonObject.optString("it");
			if (it != null && !"".equals(it)) {
				try {
					// Unlike "type", a bad "it" is only logged and leaves -1 in place.
					info.it = Integer.parseInt(it);
				} catch (NumberFormatException e) {
					Log.e("EXAMPLE-AD", e.getMessage(), e);
				}
				
			}

			// Each parsed ad gets a fresh tracking id from CaseeAdView.
			info.trackingId = CaseeAdView.createTrackingId();

		} catch (JSONException e) {
			Log.e("EXAMPLE-AD", e.getMessage(), e);
			info = null;
		}
		return info;
	}

	public final int getIt() {
		return it;
	}

	public final int getAdType() {
		return adType;
	}
	public final String getImageUrl() {
		return imageUrl;
	}


	public final String getAdText() {
		if (adText == null) {
			return "Ads by example";
		}
		return adText;
	}

	/**
	 * 获取图标
	 */
	public final Drawable getIcon() {
		// The first non-null result is cached in icon, including the fallback that loadDefaultIcon
		// stores, so later calls do no loading.
		if (icon != null) {
			return icon;
		}

		if (logoUrl != null) {
			icon = ImageCache.loadDrawable(context, logoUrl);
		}
		if (icon == null) {
			loadDefaultIcon();
		}

		return icon;
	}
	
	/**
	 * 加载默认图标
	 */
	public final Drawable loadDefaultIcon(){
		try {
			// If this throws, icon keeps its previous value, which is null when called from
			// getIcon, and that value is returned.
			icon = context.getResources().getDrawable(
					android.R.drawable.sym_def_app_icon);
		} catch (Exception e) {
			Log.e("EXAMPLE-AD", e.getMessage(), e);
		}
		return icon;
	}
	
	public final AnimatedGifView createGifView(){
		AnimatedGifView gifView = null;
		// Returns null when there is no logo URL or ImageCache gives no stream, so callers must
		// handle null. The gif flag is not checked here.
		if (logoUrl != null) {
			gifView = new AnimatedGifView(context);
			InputStream in = ImageCache.openGifStream(context, logoUrl);
			if(in != null){
				gifView.setGifStream(in);
			}else{
				gifView = null;
			}
		}
		return gifView;
	}

	public final String getAdUrl() {
		if (adUrl == null) {
			return "http://www.example.example";
		}
		return adUrl;
	}
	

	public final String getTargetUrl() {
		return targetUrl;
	}

	public final String getAdId() {
		return adId;
	}

	public final String getTrackingId() {
		return trackingId;
	}

	public final String getSsq() {
		return ssq;
	}

	public final String getAsq() {
		return asq;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getSecondUrl() {
		return secondUrl;
	}

	public final boolean isGif() {
		return gif;
	}
	
	public static Bitmap getRecommendIcon(float density){
			Log.i("EXAMPLE-AD", "mScale=" + density);
		    Bitmap bitmap = null;
			try {
				// Density 1.5 or more (for example 1.5 or 2.0) selects recommend240.png, and lower
				// density (for example 1.0) selects recommend160.png, both read from the classpath
				// beside AdInfo. If a resource is missing, in is null, close throws, and the catch
				// returns null.
				if (density >= 1.5) {
					InputStream in = AdInfo.class.getResourceAsStream("recommend240.png");
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					Log.i("EXAMPLE-AD", "getExampleCommendIcon recommend240.png");
				}else{
					InputStream in = AdInfo.class.getResourceAsStream("recommend160.png");
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					Log.i("EXAMPLE-AD", "getExampleCommendIcon recommend160.png");
				}
			} catch (Exception e) {
				Log.e("EXAMPLE-AD", e.getMessage(), e);
			}
			return bitmap;
	}

}
