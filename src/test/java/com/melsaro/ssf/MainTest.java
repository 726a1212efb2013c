/*
 * Tests of the tabbed main screen. They cover its four pages and their order, and how switching
 * tabs sets Common.iPageIndex and sends tune or spectrum frames to the meter. They also cover how
 * a satellite picked in SatList comes back through Main's activity result to the parameter page,
 * the wifi icon, and the exit prompt raised by back on every page. Meter tests begin with
 * startWithMeter and a meterSays line, and wait for ClientThread.APP_CONN before expecting frames.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TabHost;

import com.melsaro.ssf.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTest {

    @Test
    public void startCreatesTheFourPagesAndShowsParameter() {
        start();
        assertNotNull(page(0, MainActivity.class));
        assertNotNull(page(1, Find.class));
        assertNotNull(page(2, Spectrum.class));
        assertNotNull(page(3, Info.class));
        assertEquals(0, main.getTabHost().getCurrentTab());
        Phone.run(1500);
    }

    @Test
    public void eachTabSetsThePageIndexAndReachesItsPage() throws Exception {
        startWithMeter();
        meterSays("SSF~2,0");
        // Frames are only expected once ClientThread.APP_CONN is true.
        waitFor(() -> ClientThread.APP_CONN, 5000);
        TabHost tabs = main.getTabHost();
        tabs.setCurrentTab(1);
        assertEquals(1, Common.iPageIndex);
        // Switching to Find sends the tune frame for the current TP, 3760 with symbol rate 26000,
        // the same TP the parameter page starts on.
        waitForSent("SSF~0,1,0,3,0,0,0,2,0,1,0,0,3760,26000,0\r\n");
        // Next on Find moves to the following TP. The tab 0 checks below then show 3960 and 27500,
        // so the choice is shared across pages.
        page(1, Find.class).findViewById(R.id.ivNext_TP_Find).performClick();
        tabs.setCurrentTab(2);
        assertEquals(2, Common.iPageIndex);
        // The spectrum tab sends its own frame, with all four choice fields at 0.
        waitForSent("SSF~1,0,0,0,0\r\n");
        tabs.setCurrentTab(3);
        assertEquals(3, Common.iPageIndex);
        // Clearing the captured output makes the last waitForSent match only the frame sent on
        // returning to tab 0.
        meter.clear();
        tabs.setCurrentTab(0);
        assertEquals(0, Common.iPageIndex);
        assertEquals("3960 H 27500", text(page(0, MainActivity.class), R.id.tvTPFreqPolSymb));
        waitForSent("SSF~0,1,0,3,0,0,0,2,0,1,0,0,3960,27500,0\r\n");
    }

    @Test
    public void satListResultReachesTheParameterPage() {
        start();
        MainActivity parameter = page(0, MainActivity.class);
        parameter.findViewById(R.id.tv_sat_name).performClick();
        // SatList is started for a result by Main, not by the page, so the intent is read off
        // Main's shadow.
        Intent request = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
        SatList satList = Robolectric.buildActivity(SatList.class, request).setup().get();
        ListView sats = satList.findViewById(R.id.lv_sat_list);
        // Picks row 1 and confirms with OK. Then SatList's result intent is replayed into Main
        // with RESULT_OK, as the system would deliver it.
        sats.performItemClick(sats.getAdapter().getView(1, null, sats), 1, 1);
        satList.findViewById(R.id.btSaveOK).performClick();
        shadowOf((Activity) main).receiveResult(request, Activity.RESULT_OK, shadowOf(satList).getResultIntent());
        assertEquals("Palapa D", text(parameter, R.id.tv_sat_name));
        assertEquals("3880 H 30000", text(parameter, R.id.tvTPFreqPolSymb));
    }

    @Test
    public void wifiIconOpensWifiSettingsAndSwitchesWifiOn() {
        start();
        WifiManager wifi = (WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wifi starts off, so the last assertion proves the click also switched it on, not only
        // opened the settings.
        wifi.setWifiEnabled(false);
        Main.ivWifiConn.performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf((Activity) main).getNextStartedActivity().getAction());
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void backOnAPageAsksToExit() {
        start();
        // Runs once for each of the four pages. Every back press must leave the latest dialog
        // showing, titled with the app name.
        for (int i = 0; i < 4; i++) {
            page(i, Activity.class).onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue("page " + i, dialog.isShowing());
            assertEquals(main.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        }
    }

}
