/*
 * Tests of the firmware upgrade screen, opened from Info's software-version row after the meter
 * reports its version. On the phone path, the upgrade first fails because no file exists. With a
 * file written to external storage, it then streams a length header and the raw bytes to the meter
 * off the main thread, and shows the meter's progress and the new version. On the server path, the
 * app sends a text line holding the entered server address. A FilterOutputStream wrapped around
 * ClientThread.os records whether any write runs on the main looper.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class OtaTest extends AppTest {

    @Test
    public void upgradeFromPhoneSendsTheFileAndShowsTheMetersProgress() throws Exception {
        OTA ota = open().get();
        ota.findViewById(R.id.btnOtaForPhone).performClick();
        confirm();
        // No upgrade file exists yet, so confirming only reports it missing.
        assertTrue(info(ota), info(ota).contains("Upgrade file not found"));

        byte[] firmware = new byte[3000];
        // Fills 3000 bytes with i*7 cut to a byte, so the values wrap. For example, i=40 gives
        // 280, stored as 24.
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i * 7);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "app1.csm1.c05.cmc"))) {
            out.write(firmware);
        }
        boolean[] writtenOnMainThread = {false};
        // Keeps the real stream so the wrapper forwards every write unchanged and the meter still
        // receives the bytes.
        OutputStream socket = ClientThread.os;
        ClientThread.os = new FilterOutputStream(socket) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The |= keeps the flag set once any single write ran on the main thread.
                writtenOnMainThread[0] |= Looper.myLooper() == Looper.getMainLooper();
                socket.write(b, off, len);
            }
        };
        // Clears the meter's captured text so the comparison below starts at the length header.
        meter.clear();
        ota.findViewById(R.id.btnOtaForPhone).performClick();
        confirm();
        String length = "Ota-Length: 3000\r\n";
        // Waits for the header plus all bytes. "Ota-Length: 3000\r\n" is 18 characters, so 3018 in
        // all.
        waitFor(() -> meter.text().length() >= length.length() + firmware.length, 5000);
        // ISO-8859-1 maps each byte to exactly one char, so the expected string matches the bytes
        // one to one.
        assertEquals(length + new String(firmware, StandardCharsets.ISO_8859_1), meter.text());
        assertFalse("the file is sent off the main thread", writtenOnMainThread[0]);

        // A progress line from the meter shows as "Upgrading...". The version line and the next
        // status line then produce the finish text with version 1.06.
        meterSays("SSF~4,-2");
        waitFor(() -> info(ota).contains("Upgrading..."), 3000);
        meter.send("SSF~3,1,1.06,SSF-2A,0");
        meterSays("SSF~4,2");
        waitFor(() -> info(ota).contains("new version: 1.06"), 3000);
        // (?s) lets .* cross the CRLF breaks. The pattern needs "Upgrading..." somewhere before
        // the finish lines, which must end the text.
        assertTrue(info(ota), info(ota).matches("(?s).*Upgrading\\.\\.\\..*Upgrade finished\r\nnew version: 1.06\r\n"));
    }

    @Test
    public void upgradeFromServerSendsTheServersAddress() throws Exception {
        ActivityController<OTA> controller = open();
        OTA ota = controller.get();
        ((EditText) ota.findViewById(R.id.edtOTAServerIP)).setText("192.168.4.20");
        meter.clear();
        ota.findViewById(R.id.btnOtaForServer).performClick();
        waitForSent("upgrade from server,192.168.4.20,test data\r\n");
        assertTrue(info(ota), info(ota).contains("Upgrade from server started"));
        controller.pause().stop().destroy();
    }

    /** The meter has told its version; OTA opens from Info's software-version row. */
    private ActivityController<OTA> open() throws Exception {
        startWithMeter();
        meterSays("SSF~2,0");
        waitFor(() -> Common.bForeground, 5000);
        meterSays("SSF~3,1,1.05,SSF-2A,0");
        Info info = page(3, Info.class);
        info.findViewById(R.id.cstlSWVersion).performClick();
        // Builds OTA from the intent Info started for a result, and returns the controller so a
        // test can destroy the activity afterwards.
        return Robolectric.buildActivity(OTA.class, shadowOf(info).getNextStartedActivityForResult().intent).setup();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the support dialog posts its click
    }

    private static String info(OTA ota) {
        return ((TextView) ota.findViewById(R.id.tvOTAUpgradeInfo)).getText().toString();
    }
}
