/*
 * Tests add, modify and delete on the Parameter page's transponder list for the current satellite,
 * AsiaSat 7, whose LO is 5150 MHz. In these tests, a long press with last argument 0 adds, 1
 * deletes and 2 modifies. Add and modify open TpAMD, which Main starts for result. The test builds
 * TpAMD from that recorded intent, types the fields and saves. The result is then handed back to
 * Main so the list and the tvTPFreqPolSymb text refresh. The checks read the tp and config tables
 * directly.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Parameter page's TP list: long press add / delete / modify (TpAMD). AsiaSat 7 (LO 5150) is current. */
public class TpListTest extends AppTest {
    private MainActivity parameter;
    private ListView tpList;
    /**
     * The start that opened TpAMD; save() replays its intent when delivering the result, so Main
     * sees the matching request.
     */
    private IntentForResult started;

    @Before
    public void startOnTheParameterPage() {
        start();
        parameter = page(0, MainActivity.class);
        tpList = (ListView) parameter.findViewById(R.id.lv_tp_list);
    }

    /** TpAMD as Main started it for the page, with the fields typed in. */
    private TpAMD tpAmd(String freq, String symbolRate) {
        started = shadowOf((Activity) main).getNextStartedActivityForResult();
        // Main starts TpAMD for result with request code 2, and its result handling refreshes the
        // list.
        assertEquals(2, started.requestCode);
        // Robolectric does not launch the started activity itself, so TpAMD is built and set up
        // from the recorded intent.
        return tpAmd(Robolectric.buildActivity(TpAMD.class, started.intent).setup().get(), freq, symbolRate);
    }

    /**
     * Retypes the fields of an already open TpAMD, so one screen can be tried several times.
     */
    private static TpAMD tpAmd(TpAMD amd, String freq, String symbolRate) {
        ((EditText) amd.findViewById(R.id.edtTpAdd_freq)).setText(freq);
        ((EditText) amd.findViewById(R.id.edtTpAdd_sym_rate)).setText(symbolRate);
        return amd;
    }

    /** Saves and expects the screen to stay open; gives the toast. */
    private static String refused(TpAMD amd) {
        // The toast is reset first, so the text returned belongs to this click and not to an
        // earlier one.
        ShadowToast.reset();
        amd.findViewById(R.id.btSaveOK).performClick();
        assertFalse(amd.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Saves; a saved TP goes back through Main (request 2), which refreshes the list. */
    private void save(TpAMD amd) {
        amd.findViewById(R.id.btSaveOK).performClick();
        // Only a TpAMD that finished, meaning it accepted the input, has a result to pass back; a
        // refused save leaves Main untouched.
        if (amd.isFinishing()) shadowOf((Activity) main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(amd).getResultIntent());
    }

    private String shown() {
        return ((TextView) parameter.findViewById(R.id.tvTPFreqPolSymb)).getText().toString();
    }

    @Test
    public void addSavesTheTpMakesItCurrentAndRefreshesTheList() {
        longPress(tpList, 0, 0);
        // The TP becomes the satellite's fourth, is made the current TP, and shows as "4200 H
        // 45000".
        TpAMD amd = tpAmd("4200", "45000");    // IF 950 MHz and 45000 kS/s: the edges of the ranges
        save(amd);
        assertEquals("17", query("select tp_id from tp where sat_id = 1 and frequency = 4200 and symbol_rate = 45000"));
        assertEquals("17", query("select value from config where name = 'CurrentTpID'"));
        assertEquals(4, tpList.getAdapter().getCount());
        assertEquals("4200 H 45000", shown());
    }

    @Test
    public void modifyChangesTheTp() {
        longPress(tpList, 0, 2);
        // The IF is |3000 - 5150| = 2150 MHz, the top of the range, and 1000 kS/s is the lowest
        // symbol rate accepted.
        TpAMD amd = tpAmd("3000", "1000");    // IF 2150 MHz and 1000 kS/s
        amd.findViewById(R.id.rlTpAdd_Pol).performClick();
        AlertDialog pol = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 1 of the polarisation dialog is vertical, stored as polar 1 and shown as V.
        pol.getListView().performItemClick(null, 1, 1);
        save(amd);
        assertEquals("3000 1 1000", query("select frequency || ' ' || polar || ' ' || symbol_rate from tp where tp_id = 1"));
        assertEquals(3, tpList.getAdapter().getCount());
        assertEquals("3000 V 1000", shown());
    }

    @Test
    public void deleteAsksThenRemovesButKeepsTheLastTp() {
        // The satellite starts with three TPs; each pass confirms one deletion, leaving 2 and then
        // 1.
        for (int left = 2; left >= 1; left--) {
            longPress(tpList, 0, 1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idles the main looper so the list refresh after the deletion runs before the count
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left, tpList.getAdapter().getCount());
        }
        // With one TP left, the delete is refused with a toast before any confirmation opens, so
        // the latest dialog is still the long-press menu.
        AlertDialog menu = longPress(tpList, 0, 1);
        assertEquals("Please keep at least one transponder", ShadowToast.getTextOfLatestToast());
        assertSame("no confirmation", menu, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("3", query("select group_concat(tp_id) from tp where sat_id = 1"));
        assertEquals("4000 H 26850", shown());
    }

    @Test
    public void tpAmdRefusesAFrequencyOrSymbolRateOutOfRangeAndEmptyFields() {
        longPress(tpList, 0, 2);
        // The IF is |4201 - 5150| = 949 MHz, one below the lowest accepted value of 950.
        TpAMD amd = tpAmd("4201", "27500");    // IF 949 MHz
        assertEquals("Invalid transponder", refused(amd));
        // 999 and 45001 kS/s fall just outside the accepted 1000 to 45000.
        assertEquals("Invalid transponder", refused(tpAmd(amd, "3760", "999")));
        assertEquals("Invalid transponder", refused(tpAmd(amd, "3760", "45001")));
        assertEquals("Can't be empty", refused(tpAmd(amd, "", "27500")));
        assertEquals("Can't be empty", refused(tpAmd(amd, "3760", "")));
        // After every refused save, TP 1 still has its install values.
        assertEquals("3760 0 26000", query("select frequency || ' ' || polar || ' ' || symbol_rate from tp where tp_id = 1"));
    }
}
