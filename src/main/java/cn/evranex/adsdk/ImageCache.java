/*
 * Downloads an image or GIF once into a cache folder and serves later requests for the same URL
 * from that file. fetch uses Android/adcache under LocalConfigStore's storage root when there is
 * one, else adcache in the app's cache, and names the file from the URL's hash and length. It
 * writes to a .part file that is renamed only once complete, so an interrupted download is never
 * found under the final name. loadDrawable decodes the file to a BitmapDrawable and openGifStream
 * opens it raw; both return null when anything fails. fetch is synchronized, so two threads asking
 * for one URL download it once.
 */
package cn.evranex.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * 图片缓存：图标、应用Logo和GIF只下载一次，之后从缓存目录读取；文件过多时先删最旧的。
 */
final class ImageCache {
	private static final int maxFiles = 50;

	private ImageCache() {
	}

	static Drawable loadDrawable(Context context, String url) {
		File file = fetch(context, url);
		Bitmap bitmap = file == null ? null : BitmapFactory.decodeFile(file.getPath());
		return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
	}

	static InputStream openGifStream(Context context, String url) {
		File file = fetch(context, url);
		try {
			return file == null ? null : new FileInputStream(file);
		} catch (Exception e) {
			return null;
		}
	}

	private static synchronized File fetch(Context context, String url) {
		if (url == null || "".equals(url)) {
			return null;
		}
		String root = LocalConfigStore.getStorageDirectory();
		File dir = root != null ? new File(root, "Android/adcache") : new File(context.getCacheDir(), "adcache");
		// E.g. a 40-character URL whose hashCode is 255 becomes ff_40; adding the length lowers
		// the chance two URLs with the same hash share a file.
		File file = new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
		if (file.exists()) {
			return file;
		}
		HttpURLConnection conn = null;
		File part = new File(dir, file.getName() + ".part");
		try {
			dir.mkdirs();
			// Trimmed only before a download, never when the file was already cached.
			trim(dir);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// An error status returns before any file is written.
			if (conn.getResponseCode() >= 400) {
				return null;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return part.renameTo(file) ? file : null;
		} catch (Exception e) {
			Log.e("CASEE-AD", "cannot load image " + url, e);
			part.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Leaves room for one more file, dropping the oldest first. */
	private static void trim(File dir) {
		File[] files = dir.listFiles();
		if (files == null || files.length < maxFiles) {
			return;
		}
		Arrays.sort(files, new FileAgeComparator());
		// With 50 files the loop deletes index 0 only, leaving 49 and room for the new one; with
		// 52 it deletes three.
		for (int i = 0; i <= files.length - maxFiles; i++) {
			files[i].delete();
		}
	}
}
