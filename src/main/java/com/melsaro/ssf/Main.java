/*
 * Hosts four page activities as tabs and coordinates them through the shared Common.iPageIndex,
 * which holds the tab last switched to. onCreate builds the tabs, visits each once so all four
 * activities exist, then returns to the Parameter page. The tab-change listener first stops the
 * page being left, which only Finder needs, and saves its location. It then records the new index
 * and starts the entered page's work. Results of activities started through this parent are passed
 * to the current page.
 */
package com.melsaro.ssf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Launcher: hosts the four pages as tabs. The tab index is Common.iPageIndex: 0 Parameter
 * (MainActivity), 1 Finder (Find), 2 Spectrum, 3 Info.
 */
public class Main extends TabActivity {

	/**
	 * Tab tags by index; addTab, page() and the tests' own page lookup all use them, so this order
	 * must match the addTab indices.
	 */
	private static final String[] TAGS = {"parameter", "finder", "spectrum", "info"};

	public static ImageView ivWifiConn;
	private TabHost tabHost;
	private Common comm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		((TextView) findViewById(R.id.tvPageTitle)).setText(R.string.app_name);
		ivWifiConn = (ImageView) findViewById(R.id.ivWifiConn);
		ivWifiConn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Wifi wifi = new Wifi();
				wifi.init(Main.this);
				// Wi-Fi is switched on only if it is off; the system Wi-Fi settings screen opens
				// either way.
				if (!wifi.getWifiEnabled()) wifi.setWifiEnabled(true);
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});

		tabHost = getTabHost();
		addTab(0, R.string.tab_parameter, MainActivity.class);
		addTab(1, R.string.tab_finder, Find.class);
		addTab(2, R.string.tab_spectrum, Spectrum.class);
		addTab(3, R.string.tab_info, Info.class);

		// The Parameter page makes the database, so it starts first; the others are created now,
		// because its state handler reads their ad views.
		for (int i = 1; i < TAGS.length; i++) tabHost.setCurrentTab(i);
		tabHost.setCurrentTab(0);
		comm = new Common(this);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Common.iPageIndex still holds the tab being left at this point, so this check
				// must come before the update below.
				if (1 == Common.iPageIndex) {
					Find find = (Find) page(1);
					find.startTask(false);
					find.saveLocationToDB();
				}
				Common.iPageIndex = tabHost.getCurrentTab();

				if (0 == Common.iPageIndex) {
					MainActivity mainActivity = (MainActivity) page(0);
					mainActivity.setTpDataList();
					((Find) page(1)).isTPParaModifiedFinder = false;
					// Sends the TP whose id is saved as CurrentTpID in the config table.
					mainActivity.SendSatTpDataToWifi(null, comm.getConfig("CurrentTpID"), 0, null);
				} else if (1 == Common.iPageIndex) {
					Find find = (Find) page(1);
					find.startStrQua();
					find.startTask(true);
				} else if (2 == Common.iPageIndex) {
					((Spectrum) page(2)).startSpec();
				}
			}
		});
	}

	private void addTab(int index, int label, Class<? extends Activity> page) {
		tabHost.addTab(tabHost.newTabSpec(TAGS[index]).setIndicator(getString(label)).setContent(new Intent(this, page)));
	}

	private Activity page(int index) {
		return getLocalActivityManager().getActivity(TAGS[index]);
	}

	/** Pages start SatList (0) and TpAMD (2) through getParent(); their results go back to the page. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Parameter and Finder pages receive results; a result that arrives while another
		// tab is current is dropped.
		Activity current = getCurrentActivity();
		if (current instanceof MainActivity) {
			((MainActivity) current).handleActivityResult(requestCode, resultCode, data);
		} else if (current instanceof Find) {
			((Find) current).handleActivityResult(requestCode, resultCode, data);
		}
	}
}
