/*
 * Stores each fix from the location service into LocationFetcher.location, replacing the previous
 * one. Provider and status callbacks are ignored, so disabling a provider leaves the last location
 * in place.
 */
package cn.evranex.adsdk;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class LocationUpdateListener implements LocationListener {
	private LocationFetcher owner;

	LocationUpdateListener(LocationFetcher owner) {
		this.owner = owner;
	}

	public final void onLocationChanged(Location location) {
		this.owner.location = location;
	}

	public final void onProviderDisabled(String provider) {
	}

	public final void onProviderEnabled(String provider) {
	}

	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
