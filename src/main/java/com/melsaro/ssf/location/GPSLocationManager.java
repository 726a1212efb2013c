/*
 * Wraps the system LocationManager as one lazily created shared instance that passes GPS positions
 * and provider states to a GPSLocationListener. start() replaces any earlier registration and
 * reports the enabled state and the last known location at once. It then registers for live GPS
 * updates, so a listener has a value before the first live position arrives.
 */
package com.melsaro.ssf.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * One shared GPS source: hands Android's GPS updates and provider changes to a GPSLocationListener.
 */
public class GPSLocationManager {
	private static GPSLocationManager instance;
	private final LocationManager locationManager;
	private LocationListener systemListener;

	private GPSLocationManager(Context context) {
		// The application context is kept, so the shared instance does not hold on to the activity
		// that first asked for it.
		locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Synchronized so that simultaneous first calls build only one instance; later calls ignore
	 * their context.
	 */
	public static synchronized GPSLocationManager getInstance(Context context) {
		if (instance == null) {
			instance = new GPSLocationManager(context);
		}
		return instance;
	}

	/** Callers check the location permissions first. */
	@SuppressLint("MissingPermission")
	public void start(final GPSLocationListener listener) {
		// Only one listener is served at a time: a second start() stops updates to the first.
		if (systemListener != null) {
			locationManager.removeUpdates(systemListener);
		}
		// Enabled first, so that the listener's "searching" state ends with the last known fix.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			listener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_ENABLED);
		}
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			listener.UpdateLocation(last);
		}
		systemListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.UpdateLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				listener.UpdateStatus(provider, status, extras);
				// Status codes other than these three still reach UpdateStatus but raise no
				// GPSProviderStatus.
				switch (status) {
					case LocationProvider.OUT_OF_SERVICE:
						listener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_OUT_OF_SERVICE);
						break;
					case LocationProvider.TEMPORARILY_UNAVAILABLE:
						listener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_TEMPORARILY_UNAVAILABLE);
						break;
					case LocationProvider.AVAILABLE:
						listener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_AVAILABLE);
						break;
				}
			}

			@Override
			public void onProviderEnabled(String provider) {
				listener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_ENABLED);
			}

			@Override
			public void onProviderDisabled(String provider) {
				listener.UpdateGPSProviderStatus(GPSProviderStatus.GPS_DISABLED);
			}
		};
		// At most one update per 1000 ms and no minimum distance, so updates do not depend on the
		// device moving.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, systemListener);
	}
}
