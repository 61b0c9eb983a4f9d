package in.gov.torlenia.marketrates.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Asks the LocationManager for fixes from its enabled providers (GPS, network) and hands each
 * one to a LocationResult until stopGPS is called.
 */
public class MyLocation {
	LocationManager lm;
	LocationResult locationResult;

	LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locationResult.gotLocation(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/** Throws IllegalStateException when no provider is enabled, as no fix can come. */
	public void getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean requested = false;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (lm.isProviderEnabled(provider)) {
				lm.requestLocationUpdates(provider, 0, 0, listener);
				requested = true;
			}
		}
		if (!requested) {
			throw new IllegalStateException("No location provider is enabled");
		}
	}

	public void stopGPS() {
		lm.removeUpdates(listener);
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
