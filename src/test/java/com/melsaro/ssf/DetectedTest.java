/*
 * Drives the detected-satellite scan from the Info page against a fake meter. A scan with no lock
 * sends each flagged TP in turn and ends with Scan finished. A lock reported after TP 4 is sent
 * shows that TP's satellite and makes TP 4 current. Destroying the screen must also end its
 * lock-check thread.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Country 0 (the default) flags TP 1 (AsiaSat 7) and TP 4 (ChinaSat 6B) for the scan. */
public class DetectedTest extends AppTest {
    /**
     * The two command lines differ only in frequency and symbol rate, and both end in CR LF as the
     * app sends them.
     */
    private static final String TP1 = "SSF~0,1,0,3,0,0,0,2,0,1,0,0,3760,26000,0\r\n";
    private static final String TP4 = "SSF~0,1,0,3,0,0,0,2,0,1,0,0,3840,27500,0\r\n";

    @Test
    public void scanSendsEachFlaggedTpAndStopsAtTheFirstLock() throws Exception {
        startWithMeter();
        meterSays("SSF~0,20,0,0,0,0,0,0,0,40");
        waitFor(() -> Common.bForeground, 5000);
        Info info = page(3, Info.class);
        info.findViewById(R.id.constraintLayoutDetected).performClick();
        // The screen is built by hand from the intent Info started for a result.
        ActivityController<Detected> screen = Robolectric.buildActivity(Detected.class, shadowOf(info).getNextStartedActivityForResult().intent).setup();
        Detected detected = screen.get();
        TextView satName = detected.findViewById(R.id.tvSatNamedetected);

        // Cleared so that only the lines this scan sends are searched.
        meter.clear();
        detected.findViewById(R.id.btnStartDetected).performClick();
        waitForSent(TP1);
        waitForTp4();
        waitFor(() -> satName.getText().toString().equals("Scan finished"), 8000);
        assertEquals("Scan finished", satName.getText().toString());

        meter.clear();
        detected.findViewById(R.id.btnStartDetected).performClick();
        waitForSent(TP1);
        waitForTp4();
        meterSays("SSF~0,80,70,1,900,1.0E-5,0,2,0,70");
        waitFor(() -> satName.getText().toString().equals("ChinaSat 6B"), 3000);
        assertEquals("ChinaSat 6B", satName.getText().toString());
        assertEquals("4", new Common(detected).getConfig("CurrentTpID"));

        // Matches any thread whose class is nested in Detected, because those class names start
        // with Detected$.
        BooleanSupplier stopped = () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(Detected.class.getName() + "$"));
        screen.pause().stop().destroy();
        waitFor(stopped, 3000);
        assertTrue("the lock-check thread ends with the screen", stopped.getAsBoolean());
    }

    /** Each TP gets three one-second polls before the next is sent. */
    private void waitForTp4() {
        // Up to 8 s covers TP 1's three polls; waitForSent then asserts, with the received text in
        // the failure message.
        waitFor(() -> meter.text().contains(TP4), 8000);
        waitForSent(TP4);
    }
}
