/*
 * Tests of the spectrum tab. Each of its four choice buttons opens a dialog, and the picked index
 * is sent to the meter, stored in config and shown in the button's label. Each new frame carries
 * all picks made so far, with the later fields still 0. Three sweep points from the meter are then
 * plotted in the static chart, which is read back entry by entry.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import com.github.mikephil.charting.data.Entry;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

public class SpectrumTest extends AppTest {

    @Test
    public void choicesAreSentAndSavedAndPointsLandInTheChart() throws Exception {
        startWithMeter();
        meterSays("SSF~3,1,1.05,SSF-2A,0");
        meter.clear();
        main.getTabHost().setCurrentTab(2);
        // Entering the tab sends the choice frame with all four fields at 0.
        waitForSent("SSF~1,0,0,0,0\r\n");

        Spectrum spectrum = page(2, Spectrum.class);
        Common comm = new Common(spectrum);
        int[] buttons = {R.id.btnSpecSample, R.id.btnSpecDiSEqc, R.id.btnSpec22K, R.id.btnSpecPolar};
        String[] keys = {"CurrentSpecSID", "CurrentSpecDID", "CurrentSpec22KID", "CurrentSpecPID"};
        String[] picks = {"3", "4", "2", "1"};
        String[] items = {"8 MHz", "LNB4", "Auto", "V"};
        for (int i = 0; i < 4; i++) {
            Button button = spectrum.findViewById(buttons[i]);
            button.performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Integer.parseInt(picks[i]));
            String[] frame = {"0", "0", "0", "0"};
            // Copies the first i+1 picks over the zeros. After the second pick, for example, the
            // frame is SSF~1,3,4,0,0.
            System.arraycopy(picks, 0, frame, 0, i + 1);
            waitForSent("SSF~1," + String.join(",", frame) + "\r\n");
            assertEquals(picks[i], comm.getConfig(keys[i]));
            assertTrue(button.getText().toString(), button.getText().toString().endsWith("(" + items[i] + ")"));
        }

        meter.send("SSF~1,0,-40");
        meter.send("SSF~1,1,-90");
        meterSays("SSF~1,1200,-60");
        waitFor(() -> Spectrum.mLineChart.getData() != null, 2000);
        List<Entry> points = Spectrum.mLineChart.getData().getDataSets().get(0).getEntries();
        // The chart holds 1201 entries, x 0 through 1200, although only x 0, 1 and 1200 were sent.
        assertEquals(1201, points.size());
        assertEquals(-43f, points.get(0).getVal(), 0.001f);
        assertEquals("a noise-floor sample stays on the -90..0 axis", 0f, points.get(1).getVal(), 0.001f);
        assertEquals(-23f, points.get(1200).getVal(), 0.001f);
        assertEquals(1200, points.get(1200).getXIndex());
        // x 600 was never sent and reads 0.
        assertEquals(0f, points.get(600).getVal(), 0.001f);
    }
}
