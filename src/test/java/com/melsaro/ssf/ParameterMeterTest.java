/*
 * Tests of how meter lines reach the parameter page and how TP taps go back to the meter. A signal
 * line fills strength, quality, both progress bars and the FEC, MER, power, BER and C/N buttons.
 * Closing the meter connection resets them to zero placeholders, and exactly one connect prompt
 * appears. After a satellite is picked through SatList, tapping TPs sends tune frames whose 22K
 * field follows each TP's band.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsaro.ssf.host.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

public class ParameterMeterTest extends AppTest {

    @Test
    public void signalLineShowsOnTheParameterPage() throws Exception {
        startWithMeter();
        MainActivity parameter = page(0, MainActivity.class);
        // From this line the page shows 75 % and 62 %, FEC 3/4, 68 dBuv, BER 1.5E-6 formatted as
        // 1.50E-06, and 1150 shown as 11.5 db on both the MER and C/N buttons.
        meterSays("SSF~0,75,62,1,1150,1.5E-6,1,6,0,68");
        assertEquals("75 %", ((TextView) parameter.findViewById(R.id.tvStrV)).getText().toString());
        assertEquals("62 %", ((TextView) parameter.findViewById(R.id.tvQuaV)).getText().toString());
        assertEquals(75, ((ProgressBar) parameter.findViewById(R.id.pbStr)).getProgress());
        assertEquals(62, ((ProgressBar) parameter.findViewById(R.id.pbQua)).getProgress());
        assertEquals("3/4", ((Button) parameter.findViewById(R.id.btnFECV)).getText().toString());
        assertEquals("11.5 db", ((Button) parameter.findViewById(R.id.btnMERV)).getText().toString());
        assertEquals("68 dBuv", ((Button) parameter.findViewById(R.id.btnPowerV)).getText().toString());
        assertEquals("1.50E-06", ((Button) parameter.findViewById(R.id.btnBERV)).getText().toString());
        assertEquals("11.5 db", ((Button) parameter.findViewById(R.id.btnCNV)).getText().toString());
    }

    @Test
    public void lostConnectionResetsTheValuesAndAsksOnceToConnect() throws Exception {
        startWithMeter();
        MainActivity parameter = page(0, MainActivity.class);
        meterSays("SSF~0,75,62,1,1150,1.5E-6,1,6,0,68");
        // Closing the meter's end drops the connection, and the strength label must fall back to
        // "00 %" within 4 s.
        meter.close();
        TextView str = (TextView) parameter.findViewById(R.id.tvStrV);
        waitFor(() -> str.getText().toString().equals("00 %"), 4000);
        // Phone.run(2500) lets later periodic work run, so a prompt repeated on every tick would
        // show up in the count below.
        Phone.run(2500);
        assertEquals("00 %", ((TextView) parameter.findViewById(R.id.tvQuaV)).getText().toString());
        assertEquals(0, ((ProgressBar) parameter.findViewById(R.id.pbStr)).getProgress());
        assertEquals("-/-", ((Button) parameter.findViewById(R.id.btnFECV)).getText().toString());
        assertEquals("00 dBuv", ((Button) parameter.findViewById(R.id.btnPowerV)).getText().toString());
        // asked at the first tick without a connection, whether that was at the start or after the loss
        int asks = 0;
        // Counts only AlertDialogs whose message is the connect request, ignoring any other dialog
        // shown meanwhile.
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage())
                    .equals(parameter.getString(R.string.please_connect_the_ssf))) asks++;
        }
        assertEquals(1, asks);
    }

    /** Thaicom 8: lnb1 0 with 22K on Auto; the 22K field follows the TP's band. */
    @Test
    public void tuneFrameCarriesThe22KOfTheTappedTp() throws Exception {
        startWithMeter();
        meterSays("SSF~0,0,0,0,0,0,0,0,0,0");
        MainActivity parameter = page(0, MainActivity.class);
        parameter.findViewById(R.id.tv_sat_name).performClick();
        Intent intent = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
        SatList satList = Robolectric.buildActivity(SatList.class, intent).setup().get();
        ListView sats = satList.findViewById(R.id.lv_sat_list);
        for (int i = 0; i < sats.getCount(); i++) {
            // Finds the satellite by name rather than by index, so the test does not depend on the
            // list order.
            if ("Thaicom 8".equals(((Map<?, ?>) sats.getItemAtPosition(i)).get("tv_sat_name"))) click(sats, i);
        }
        satList.findViewById(R.id.btSaveOK).performClick();
        // Passes the request intent back as result data with RESULT_OK, after the OK click above
        // has saved the pick.
        shadowOf((Activity) main).receiveResult(intent, Activity.RESULT_OK, intent);

        ListView tps = (ListView) parameter.findViewById(R.id.lv_tp_list);
        meter.clear();
        // TP 1 (12272) and TP 0 (11480) give frames that differ, apart from frequency, only in the
        // 11th field (1 against 0) and the last (0 against 1).
        click(tps, 1);
        waitForSent("SSF~0,1,0,0,0,0,0,2,0,1,1,0,12272,30000,0\r\n");
        // Clearing between taps lets each wait match only its own frame.
        meter.clear();
        click(tps, 0);
        waitForSent("SSF~0,1,0,0,0,0,0,2,0,1,0,0,11480,30000,1\r\n");
    }

    private static void click(ListView list, int pos) {
        // Passes the adapter's view for the row, with the row used as both position and id, which
        // fires the list's item listener.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
    }
}
