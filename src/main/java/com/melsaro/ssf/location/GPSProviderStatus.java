package com.melsaro.ssf.location;

/**
 * Plain int codes for GPS provider state, 0 through 4; distinct from the platform's
 * LocationProvider status values.
 */
public class GPSProviderStatus {
	/** GPS status: enabled */
	public static final int GPS_ENABLED = 0;
	/** GPS status: disabled */
	public static final int GPS_DISABLED = 1;
	/** GPS status: out of service */
	public static final int GPS_OUT_OF_SERVICE = 2;
	/** GPS status: temporarily unavailable */
	public static final int GPS_TEMPORARILY_UNAVAILABLE = 3;
	/** GPS status: available */
	public static final int GPS_AVAILABLE = 4;
}
