/*
 * Reports a location without waiting for a new fix. It reads the last known fix of each enabled
 * provider, keeps the one with the latest timestamp, and calls the callback once and
 * synchronously, before getLocation returns.
 */
package com.belvotia.mpt;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Hands the newest last-known fix of the enabled GPS and network providers to a LocationResult
 * right away, or null when there is none.
 */
public class MyLocation {

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	public void getLocation(Context context, LocationResult result) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (lm.isProviderEnabled(provider)) {
				Location fix = lm.getLastKnownLocation(provider);
				// The comparison is strict, so when both fixes have the same time the GPS fix,
				// read first, is kept.
				if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
					newest = fix;
				}
			}
		}
		// Called even when no provider is enabled or none has a fix, so implementations must
		// handle null.
		result.gotLocation(newest);
	}
}
