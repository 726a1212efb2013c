/*
 * Wraps the system WifiManager fetched in init. Every other method returns false,
 * WIFI_STATE_UNKNOWN or null, or does nothing, until init has run. Scanning is asynchronous:
 * startScanWifi only asks for a scan, and getScanResult reads the manager's latest list.
 * connectByConfig calls the manager's connect method through reflection.
 */
package com.melsaro.ssf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.List;

public class Wifi {
	private WifiManager wifiMng = null;
	private List<ScanResult> scanResults;

	public void init(Context context) {
		// Taking the service from the application context keeps the manager from holding on to a
		// short-lived caller context.
		wifiMng = (WifiManager) (context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
	}

	public boolean getWifiEnabled() {
		return (wifiMng != null) && wifiMng.isWifiEnabled();

	}

	public boolean setWifiEnabled(boolean enabled) {
		return (wifiMng != null) && wifiMng.setWifiEnabled(enabled);

	}

	public int getWifiState() {
		// Before init this reports WIFI_STATE_UNKNOWN rather than a real adapter state.
		return wifiMng == null ? WifiManager.WIFI_STATE_UNKNOWN : wifiMng
				.getWifiState();
	}

	public void startScanWifi() {
		if (wifiMng != null) {
			wifiMng.startScan();
		}
	}

	public List<ScanResult> getScanResult() {
		// Gives the most recent completed scan, which can be older than the last startScanWifi
		// call.
		return wifiMng == null ? null : wifiMng.getScanResults();
	}

	public List<WifiConfiguration> getConfiguredNetworks() {
		return wifiMng == null ? null : wifiMng.getConfiguredNetworks();
	}

	public void connectByConfig(WifiConfiguration conf) {
		if (wifiMng == null)
			return;

		try {
			// WifiManager.connect(WifiConfiguration, ActionListener) is hidden, so call it reflectively
			Class clazz = wifiMng.getClass();
			Method m = clazz.getDeclaredMethod("connect",
					WifiConfiguration.class, Class.forName(
							"android.net.wifi.WifiManager$ActionListener"));

			if (m != null) {
				m.setAccessible(true);
				// The listener argument is null, so the outcome of the connection is not reported
				// back, and any reflection failure is only printed.
				m.invoke(wifiMng, conf, null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public WifiInfo getConfiguredCurrentWifi() {
		return wifiMng == null ? null : wifiMng.getConnectionInfo();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the scan-results-available broadcast is handled, and it replaces the cached
			// list with the manager's current results.
			if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				scanResults.clear();
				scanResults = wifiMng.getScanResults();
			}
		}
	};

}
