/*
 * Tests of the Info tab. The first test feeds meter lines for version, charge and cable, and
 * checks the labels and rows. It then destroys the activities and checks that the refresh handler
 * has no pending message 100. The second toggles the buzzer from its row and from its check box,
 * and checks that the stored config, the label, the box and the static Common.bBuzzer agree after
 * each step.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;

import com.melsaro.ssf.host.Phone;

import org.junit.Test;

public class InfoTest extends AppTest {

    @Test
    public void showsTheMetersVersionChargeAndCableAndItsRowsForSsf1() throws Exception {
        startWithMeter();
        meterSays("SSF~2,2");
        waitFor(() -> Common.bForeground, 5000); // a lost-connection tick no longer resets the version
        meter.send("SSF~3,1,1.05,SSF-1,0");
        meterSays("SSF~5,1");
        main.getTabHost().setCurrentTab(3);
        Info info = page(3, Info.class);
        // The version label is filled asynchronously, so the test waits up to 3 s before asserting
        // on it.
        waitFor(() -> text(info, R.id.tvInfoDeviceAppVersion).equals("1.05"), 3000);
        assertEquals("1.05", text(info, R.id.tvInfoDeviceAppVersion));
        assertEquals("Connected", text(info, R.id.tvConnectAppInfo));
        assertEquals("Fast charging", text(info, R.id.tvBatteryV));
        assertEquals("Cable good", text(info, R.id.tvLNBV));
        assertEquals(View.VISIBLE, info.findViewById(R.id.cstlBattery).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.cstlLNB).getVisibility());

        // Destroys Main through its controller and clears the field so it no longer refers to the
        // destroyed activity.
        controller.pause().stop().destroy();
        controller = null;
        // Lets time pass, both through Phone.run and a real 1.2 s sleep, so a refresh loop that
        // outlived the page would have posted message 100 again.
        Phone.run(100);
        Thread.sleep(1200);
        assertFalse("the refresh thread ends with the page", info.hdCheckBatteryLNBState.hasMessages(100));
    }

    @Test
    public void buzzerRowTogglesCurrentBuzzer() {
        start();
        Info info = page(3, Info.class);
        Common comm = new Common(info);
        CheckBox box = info.findViewById(R.id.cbBuzzerV_Info);
        // Clicking the whole row flips the buzzer from its starting on state, so the first click
        // yields "0" and Off.
        info.findViewById(R.id.cstlBuzzer).performClick();
        assertEquals("0", comm.getConfig("CurrentBuzzer"));
        assertEquals("Off", text(info, R.id.tvBuzzerV_Info));
        assertFalse(box.isChecked());
        assertFalse(Common.bBuzzer);
        // Clicking the box itself flips it back, and both paths must update the config key, label,
        // box and Common.bBuzzer together.
        box.performClick();
        assertEquals("1", comm.getConfig("CurrentBuzzer"));
        assertEquals("On", text(info, R.id.tvBuzzerV_Info));
        assertTrue(box.isChecked());
        assertTrue(Common.bBuzzer);
    }

}
