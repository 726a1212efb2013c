/*
 * Callback contract for receiving location fixes, provider status changes and GPS provider status
 * codes.
 */
package com.melsaro.ssf.location;

import android.location.Location;
import android.os.Bundle;

public interface GPSLocationListener {

	void UpdateLocation(Location location);

	void UpdateStatus(String provider, int status, Bundle extras);

	void UpdateGPSProviderStatus(int gpsStatus);
}
