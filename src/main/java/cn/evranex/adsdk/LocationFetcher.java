/*
 * Registers a LocationUpdateListener for this instance on the main looper and keeps the last
 * location in a field that getLatLng formats for the ll= parameter.
 */
package cn.evranex.adsdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the last location fix for the ll= request parameter.
 */
final class LocationFetcher {
	private final Context context;
	Location location;

	LocationFetcher(Context ctx) {
		context = ctx;
	}

	void start() {
		// GPS when the fine permission is granted, else the network provider with coarse only;
		// with neither, no updates come and getLatLng stays empty.
		boolean fine = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarse = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (!fine && !coarse) {
			return;
		}
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Updates at most every 60 s or 100 m, delivered on the main looper.
			lm.requestLocationUpdates(fine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER,
					60000L, 100f, new LocationUpdateListener(this), Looper.getMainLooper());
		} catch (Exception e) {
			Log.e("CASEE-AD", e.getMessage(), e);
		}
	}

	String getLatLng() {
		Location l = location;
		// The field is read once, so latitude and longitude come from the same location; e.g. 31.5
		// and 121.25 give 31.5,121.25.
		return l == null ? "" : l.getLatitude() + "," + l.getLongitude();
	}
}
