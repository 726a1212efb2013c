/*
 * Exercises the Finder tab's dialogs and TP controls without a meter, checking both the shown
 * texts and the values saved in the config and tp tables. The location dialog cuts input to one
 * decimal and makes the angles recompute. The offset dialog applies only off C-band and clamps at
 * 30. The TP dialog stores valid entries and shows a toast for refused ones, and a long press
 * lists the satellite's TPs to pick from. Helpers open a dialog by clicking its view, press OK and
 * then drain the main looper.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The Finder page (tab 1) without a meter; the current satellite is AsiaSat 7 (LNB 5150), TP 1. */
public class FinderTest extends AppTest {
    private Find find;

    private void openFinder() {
        start();
        main.getTabHost().setCurrentTab(1);
        find = page(1, Find.class);
    }

    private String text(int id) {
        return ((TextView) find.findViewById(id)).getText().toString();
    }

    /**
     * The three angle texts in the fixed order ELV, AZV, POV, so Arrays.toString gives a stable
     * string to compare.
     */
    private String[] angles() {
        return new String[]{text(R.id.tvELV_AngleInfo_Find), text(R.id.tvAZV_AngleInfo_Find), text(R.id.tvPOV_AngleInfo_Find)};
    }

    private AlertDialog open(int id) {
        find.findViewById(id).performClick();
        // Assumes the click opened a dialog; otherwise this returns whichever alert dialog was
        // shown last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so work posted by the OK handler has run before the test reads
        // views or the database.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static String config(String name) {
        // query returns null when the config has no row of that name.
        return query("select value from config where name = '" + name + "'");
    }

    @Test
    public void locationDialogSavesTheManualLocationCutToOneDecimal() {
        openFinder();
        // Without a meter, every angle shows digits with exactly two decimals.
        for (String angle : angles()) assertTrue(angle, angle.matches("\\d+\\.\\d\\d"));
        AlertDialog dialog = open(R.id.constraintLayoutLocation_Find);
        type(dialog, R.id.edtLongitudeV_InputLocation, "100.47");
        type(dialog, R.id.edtLatitudeV_InputLocation, "5.47");
        dialog.findViewById(R.id.ConstraintLayoutE_InputLocation).performClick();
        dialog.findViewById(R.id.ConstraintLayoutN_InputLocation).performClick();
        // The values are saved as 100.4 and 5.4, not 100.5 and 5.5, because the extra digit is cut
        // rather than rounded. The E and N clicks flip the directions, which are saved as 0 and 0
        // and shown as W and S.
        ok(dialog);
        assertEquals("100.4 5.4 0 0", config("GPSLong") + " " + config("GPSLati") + " " + config("GPSLongDirect") + " " + config("GPSLatiDirect"));
        assertEquals("100.4 W 5.4 S", text(R.id.tvLongitudeV_Location_Find) + " " + text(R.id.tvLocationV_Location_Find)
                + " " + text(R.id.tvLatitudeV_Location_Find) + " " + text(R.id.tvHemisphereV_Location_Find));
        // recomputed: from 100.4 W, AsiaSat 7 at 105.5 E is below the horizon
        assertEquals("[Error, Error, Error]", Arrays.toString(angles()));

        dialog = open(R.id.constraintLayoutLocation_Find);
        type(dialog, R.id.edtLongitudeV_InputLocation, "100.");
        ok(dialog);
        // A trailing point still parses: 100. is saved as 100.0.
        assertEquals("100.0", config("GPSLong"));
    }

    @Test
    public void offsetAngleIsZeroForCBandAndClampedTo30Otherwise() {
        openFinder();
        // The starting satellite has LNB 5150, so the offset shows 0.0 and its row ignores clicks.
        assertEquals("0.0", text(R.id.tvOffsetAngleV_Antenna_Find));
        assertFalse(find.findViewById(R.id.constraintLayoutAntenna_Find).isClickable());

        // Saved before switching, so the non-C-band satellite picked next shows this value.
        new Common(find).saveConfig("OffsetAngle", "12.5");
        find.findViewById(R.id.constraintLayoutSat_Find).performClick();    // SatList: Thaicom 8, LNB 9750/10600
        IntentForResult started = shadowOf((Activity) main).getNextStartedActivityForResult();
        SatList satList = Robolectric.buildActivity(SatList.class, started.intent).setup().get();
        ListView list = (ListView) satList.findViewById(R.id.lv_sat_list);
        // Picks row 4; the list's OK then sends its result intent back through Main.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        satList.findViewById(R.id.btSaveOK).performClick();
        shadowOf((Activity) main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(satList).getResultIntent());
        assertEquals("Thaicom 8", text(R.id.tvSatName_Sat_Find));
        assertEquals("12.5", text(R.id.tvOffsetAngleV_Antenna_Find));
        assertTrue(find.findViewById(R.id.constraintLayoutAntenna_Find).isClickable());

        AlertDialog dialog = open(R.id.constraintLayoutAntenna_Find);
        type(dialog, R.id.edtOffsetAngleV_InputOffAngle, "45");
        ok(dialog);
        // 45 is above the limit, so 30.0 is saved and shown.
        assertEquals("30.0", config("OffsetAngle"));
        assertEquals("30.0", text(R.id.tvOffsetAngleV_Antenna_Find));

        dialog = open(R.id.constraintLayoutAntenna_Find);
        type(dialog, R.id.edtOffsetAngleV_InputOffAngle, "12.");
        ok(dialog);
        // 12. is shown as 12.0, in the same one-decimal form as the other values.
        assertEquals("12.0", text(R.id.tvOffsetAngleV_Antenna_Find));
    }

    @Test
    public void tpDialogSavesAValidTpAndRefusesAnInvalidOrEmptyOne() {
        openFinder();
        ShadowToast.reset();
        find.findViewById(R.id.ivBack_TP_Find).performClick();    // on the first TP: it stays and nothing is sent
        assertNull(ShadowToast.getLatestToast());
        assertEquals("3760 H 26000", text(R.id.tvTP_TP_Find));
        AlertDialog dialog = open(R.id.constraintLayoutTP_Find);
        assertEquals("3760", ((EditText) dialog.findViewById(R.id.edtFreqInputTpFind)).getText().toString());
        type(dialog, R.id.edtFreqInputTpFind, "3800");
        // The Pol view toggles H to V, which the tp row stores as polar 1.
        dialog.findViewById(R.id.tvPolInputTpFindV).performClick();
        ok(dialog);
        assertEquals("3800 1 26000", query("select frequency || ' ' || polar || ' ' || symbol_rate from tp where tp_id = 1"));
        assertEquals("3800 V 26000", text(R.id.tvTP_TP_Find));

        // Each row holds a frequency, a symbol rate and the expected toast. The cases are a 12000
        // frequency the dialog rejects, an empty frequency and an empty symbol rate.
        String[][] refused = {{"12000", "26000", "Invalid transponder"}, {"", "26000", "Can't be empty"}, {"3800", "", "Can't be empty"}};
        for (String[] c : refused) {
            ShadowToast.reset();
            dialog = open(R.id.constraintLayoutTP_Find);
            type(dialog, R.id.edtFreqInputTpFind, c[0]);
            type(dialog, R.id.edtSymRateInputTpFind, c[1]);
            ok(dialog);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // No refused entry reached the database: TP 1 is still as saved above.
        assertEquals("3800 1 26000", query("select frequency || ' ' || polar || ' ' || symbol_rate from tp where tp_id = 1"));
    }

    @Test
    public void longPressListsTheSatellitesTpsAndThePickedOneBecomesCurrent() {
        openFinder();
        View tp = find.findViewById(R.id.constraintLayoutTP_Find);
        long down = SystemClock.uptimeMillis();
        // Simulates a long press: the finger goes down, then the looper idles past the long-press
        // timeout so the menu opens before the finger lifts.
        tp.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        tp.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Lifting the finger after a long press must not also count as a click that opens the TP
        // dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertNull("a long press does not open the TP dialog too", shown.findViewById(R.id.edtFreqInputTpFind));

        ListView items = dialog.getListView();
        // The current satellite has three TPs; list rows put two spaces around the polarization
        // letter, unlike the Finder's TP text.
        assertEquals(3, items.getChildCount());
        assertEquals("3960  H  27500", ((TextView) items.getChildAt(1)).getText().toString());
        // Picking row 1 saves TP 2 as current and updates the Finder's TP text.
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        assertEquals("2", config("CurrentTpID"));
        assertEquals("3960 H 27500", text(R.id.tvTP_TP_Find));
    }
}
