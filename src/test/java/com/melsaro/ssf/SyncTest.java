/*
 * Tests the satellite list sync in both directions, with the test playing the meter. Each test
 * connects, opens SatList from the intent Main started, presses a sync button and confirms its
 * dialog. It then checks the lines sent to the meter, the sat and tp row counts through SQL, and
 * the toast or dialog text that follows. Meter to phone starts with SSF~8,1. The answer is 8
 * (satellite) and 9 (transponder) rows, closed by 13 with the two counts. Phone to meter sends
 * SSF~10, the rows and SSF~11,count, and is answered by 11 with the totals or an error.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Satellite list sync, both ways, from SatList opened on the Parameter page. */
public class SyncTest extends AppTest {
    /**
     * Kept so a test can close SatList while a sync is still waiting for its answer.
     */
    private ActivityController<SatList> satListController;

    @Test
    public void meterToPhoneReplacesTheTablesWhenTheCountsAgree() throws Exception {
        SatList satList = connectAndOpenSatList();
        satList.findViewById(R.id.btnSyncDToP).performClick();
        confirm();
        waitForSent("SSF~8,1\r\n");

        // One satellite and one transponder arrive, but the closing 13 line announces 1 and 2. The
        // mismatch raises the toast, and the tables keep their earlier 7 satellites and 16
        // transponders.
        say("SSF~8,0,21,Sat A,0,2,0,0,1300,0", "SSF~9,0,21,11000,27500,0", "SSF~13,1,2");
        String notConsistent = satList.getString(R.string.the_amount_sent_is_not_consistent_with_the_quantity_received);
        waitFor(() -> notConsistent.equals(ShadowToast.getTextOfLatestToast()), 3000);
        assertEquals(notConsistent, ShadowToast.getTextOfLatestToast());
        assertEquals("7 16", query(COUNTS));

        // Now the 13 line announces 2 and 3, matching the rows, so both tables are replaced.
        // Longitude comes in tenths of a degree: 1300 is stored as 130.0 and 755 as 75.5.
        say("SSF~8,0,21,Sat A,0,2,0,0,1300,0", "SSF~8,1,22,Sat B,3,0,1,0,755,1",
                "SSF~9,0,21,11000,27500,0", "SSF~9,1,21,12000,27500,1", "SSF~9,2,22,3800,4000,0", "SSF~13,2,3");
        waitForMessage("Sync: Satellite: 2 Transponder: 3");
        assertEquals("2 3", query(COUNTS));
        assertEquals("21 Sat A 130.0 0;22 Sat B 75.5 1",
                query("select group_concat(sat_id || ' ' || sat_name || ' ' || longitude || ' ' || longitude_direct, ';') from sat"));
        assertEquals(2, ((ListView) satList.findViewById(R.id.lv_sat_list)).getCount());

        satList.findViewById(R.id.btnSyncDToP).performClick();
        confirm();
        // The reply below must still be applied after SatList is gone: the counts become 1 and 1
        // and Common.SatTotalReceive returns to 0.
        satListController.pause().stop().destroy();    // closed while the sync is pending
        say("SSF~8,0,21,Sat A,0,2,0,0,1300,0", "SSF~9,0,21,11000,27500,0", "SSF~13,1,1");
        waitFor(() -> "1 1".equals(query(COUNTS)) && Common.SatTotalReceive == 0, 4000);
        assertEquals("1 1 0", query(COUNTS) + " " + Common.SatTotalReceive);
    }

    @Test
    public void phoneToMeterSendsEverySatelliteWithItsTps() throws Exception {
        SatList satList = connectAndOpenSatList();
        // Clears what the meter has received so far, so meter.text() holds only this sync's
        // output.
        meter.clear();
        satList.findViewById(R.id.btnSyncPToD).performClick();
        confirm();
        waitForSent("SSF~11,7\r\n");
        String sent = meter.text();
        assertTrue(sent, sent.startsWith("SSF~10,7\r\n6,0,2,ChinaSat 6B,3,0,0,0,115.5,0\r\n"
                + "7,0,2,3840,27500,0\r\n7,1,2,4040,27500,0\r\n6,1,3,Palapa D,"));
        assertTrue(sent, sent.endsWith("6,6,7,Star One C2,3,0,0,0,70.0,1\r\n"
                + "7,14,7,3770,4440,0\r\n7,15,7,3880,7500,1\r\nSSF~11,7\r\n"));
        // One SSF~10 header, 7 satellite rows (flag 6), 16 transponder rows (flag 7) listed after
        // their satellite, and the closing SSF~11 make 25 lines.
        assertEquals(1 + 7 + 16 + 1, sent.split("\r\n").length);
        say("SSF~11,7,16");
        waitForMessage("Sync: Satellite: 7 Transponder: 16");

        satList.findViewById(R.id.btnSyncPToD).performClick();
        confirm();
        // A reply of 9999 satellites must end in the sync error message rather than a total.
        say("SSF~11,9999,0");
        waitForMessage(satList.getString(R.string.sync_error_pls_try_again));
    }

    private SatList connectAndOpenSatList() throws Exception {
        startWithMeter();
        // The meter's info line (flag 3) comes first, and the page is only used once
        // Common.bForeground has become true.
        meterSays("SSF~3,1,1.05,SSF-2A,0");
        waitFor(() -> Common.bForeground, 5000);
        page(0, MainActivity.class).findViewById(R.id.tv_sat_name).performClick();
        // Robolectric only records the start of SatList, so the test builds the activity from the
        // intent Main passed.
        Intent intent = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
        satListController = Robolectric.buildActivity(SatList.class, intent).setup();
        return satListController.get();
    }

    private void confirm() {
        // Presses the positive button of the dialog opened most recently, which is the sync
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private void say(String... lines) throws Exception {
        for (String line : lines) meter.send(line);
    }

    private void waitForMessage(String text) {
        waitFor(() -> message().equals(text), 4000);
        assertEquals(text, message());
    }

    private static String message() {
        // String.valueOf turns a missing message into "null" instead of throwing inside waitFor.
        // Runs of whitespace collapse to one space so a multi-line message compares as a single
        // line.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).replaceAll("\\s+", " ");
    }

    /**
     * Gives the satellite count and transponder count separated by a space, for example "2 3".
     */
    private static final String COUNTS = "select (select count(*) from sat) || ' ' || (select count(*) from tp)";

}
