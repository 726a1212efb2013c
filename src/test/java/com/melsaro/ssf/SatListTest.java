/*
 * Tests of the satellite list and its add, modify and delete screen. The helpers keep state across
 * one test. openSatList records Main's request 0 and builds SatList. satAmd long-presses a row and
 * builds SatAMD from SatList's request 1. save clicks OK and replays SatAMD's result into SatList
 * only if SatAMD finished. returnToParameter replays SatList's result into Main. Checks read
 * stored rows with query, list rows through row(), and the parameter page's labels.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * SatList from the Parameter page's satellite name, and SatAMD from its long press. The list runs
 * east by longitude descending, then west: 0 ChinaSat 6B, 1 Palapa D, 2 AsiaSat 7 (current),
 * 3 GSAT-15, 4 Thaicom 8, 5 NigComSat 1R, 6 Star One C2 (W).
 */
public class SatListTest extends AppTest {
    /**
     * Request records from the last starts, kept so results can be replayed with the matching
     * intent.
     */
    private IntentForResult started, amdStarted;
    private SatList satList;
    private ListView list;

    private void openSatList() {
        // Tests that edit the database call start() themselves first; the others let openSatList
        // start the app.
        if (main == null) start();
        page(0, MainActivity.class).findViewById(R.id.tv_sat_name).performClick();
        started = shadowOf((Activity) main).getNextStartedActivityForResult();
        // Request code 0 is the one Main routes back to the Parameter page.
        assertEquals(0, started.requestCode);
        satList = Robolectric.buildActivity(SatList.class, started.intent).setup().get();
        list = (ListView) satList.findViewById(R.id.lv_sat_list);
    }

    /** The SatList result goes back through Main (request 0) to the Parameter page. */
    private void returnToParameter() {
        // Only a finishing SatList has a result to deliver, so this catches a click that left it
        // open.
        assertTrue(satList.isFinishing());
        shadowOf((Activity) main).receiveResult(started.intent, shadowOf(satList).getResultCode(), shadowOf(satList).getResultIntent());
    }

    private String row(int i) {
        // Rows are maps keyed by view name, and the name is read from the adapter data, not from a
        // built view.
        return ((Map<?, ?>) list.getAdapter().getItem(i)).get("tv_sat_name").toString();
    }

    private String parameterText(int id) {
        return ((TextView) page(0, MainActivity.class).findViewById(id)).getText().toString();
    }

    private SatAMD satAmd(int row, int item) {
        // The long-press menu item decides the action. The tests use item 0 to add, 1 to delete
        // and 2 to modify.
        longPress(list, row, item);
        amdStarted = shadowOf(satList).getNextStartedActivityForResult();
        assertEquals(1, amdStarted.requestCode);
        return Robolectric.buildActivity(SatAMD.class, amdStarted.intent).setup().get();
    }

    private void save(SatAMD amd) {
        amd.findViewById(R.id.btSaveOK).performClick();
        // A refused save leaves SatAMD open, with no result to replay.
        if (amd.isFinishing()) shadowOf(satList).receiveResult(amdStarted.intent, Activity.RESULT_OK, shadowOf(amd).getResultIntent());
    }

    /** Picks item i of the single-choice dialog a row opens. */
    private static void choose(Activity a, int rowId, int i) {
        a.findViewById(rowId).performClick();
        // Clicking position i of the dialog's list fires its choice listener directly, with a null
        // view.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, i, i);
    }

    @Test
    public void okSavesThePickedSatellitesFirstTpAndTheParameterPageShowsIt() {
        openSatList();
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        satList.findViewById(R.id.btSaveOK).performClick();
        // OK stores the picked satellite's first TP, tp_id 8, before any result reaches Main.
        assertEquals("8", query("select value from config where name = 'CurrentTpID'"));
        returnToParameter();
        assertEquals("Thaicom 8", parameterText(R.id.tv_sat_name));
        assertEquals("11480 V 30000", parameterText(R.id.tvTPFreqPolSymb));
    }

    @Test
    public void backIconLeavesWithoutSaving() {
        openSatList();
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        satList.findViewById(R.id.ConstraintLayoutBackIcon).performClick();
        returnToParameter();
        // Config still holds tp 1, because the back icon does not save.
        assertEquals("1", query("select value from config where name = 'CurrentTpID'"));
        assertEquals("AsiaSat 7", parameterText(R.id.tv_sat_name));
    }

    @Test
    public void listRunsEastThenWestAndScrollsToTheCurrentSatellite() throws Exception {
        start();
        // Adds twelve west rows, ids 101 to 112 with longitudes 99 down to 88, which with the
        // seven existing rows makes 19.
        for (int i = 1; i <= 12; i++) sql("insert into sat (sat_id, sat_name, longitude, longitude_direct) values (?, ?, ?, 1)", 100 + i, "W" + i, 100 - i);
        // 19 rows: more than the screen shows
        new Common(main).saveConfig("CurrentTpID", "10");    // GSAT-15, sat_id 5
        openSatList();
        assertEquals("ChinaSat 6B", row(0));
        assertEquals("GSAT-15", row(3));
        assertEquals("Star One C2", row(6));
        // W12 has the smallest added longitude, 88, and comes first among the added rows, so the
        // west part runs by ascending longitude.
        assertEquals("W12", row(7));
        shadowOf(Looper.getMainLooper()).idle();    // laid out: the current row is at the top
        // Row 3 holds the current satellite, so being the first visible row shows the list
        // scrolled to it.
        assertEquals(3, list.getFirstVisiblePosition());
    }

    @Test
    public void addInsertsTheSatelliteWithOneDefaultTpButNotWithoutAName() {
        openSatList();
        SatAMD amd = satAmd(0, 0);
        EditText name = (EditText) amd.findViewById(R.id.edtSatAdd_SatName);
        EditText longitude = (EditText) amd.findViewById(R.id.edtSatAdd_Longitude);
        // A cleared longitude field reads back "0.0", so only the missing name blocks this save.
        longitude.setText("");
        assertEquals("0.0", longitude.getText().toString());
        save(amd);
        // The save is refused: SatAMD stays open, a toast explains why, and the satellite count
        // stays at 7.
        assertFalse(amd.isFinishing());
        assertEquals("Satellite name , Longitude Can't be empty", ShadowToast.getTextOfLatestToast());
        assertEquals("7", query("select count(*) from sat"));
        name.setText("Eutelsat 7");
        longitude.setText("7.0");
        save(amd);
        // The new satellite gets id 8, with lnb1 0, switch_22K 2 and lnb_power 1 stored for the
        // fields the form left untouched.
        assertEquals("Eutelsat 7|7.0|0|0|2|1", query("select sat_name || '|' || longitude || '|' || longitude_direct || '|' || lnb1 || '|' || switch_22K || '|' || lnb_power from sat where sat_id = 8"));
        // Exactly one default TP is created for it.
        assertEquals("12354 1 43000", query("select group_concat(frequency || ' ' || polar || ' ' || symbol_rate) from tp where sat_id = 8"));
        assertEquals(8, list.getAdapter().getCount());
        // At 7.0 east it sorts after the other east rows and lands in row 6, ahead of the west
        // one.
        assertEquals("Eutelsat 7", row(6));
    }

    @Test
    public void addNextToTheOnlySatelliteWithId1TakesFreeIds() throws Exception {
        start();
        // Leaves only satellite 1 and its TPs.
        sql("delete from sat where sat_id <> 1");
        sql("delete from tp where sat_id <> 1");
        openSatList();
        // Delete on the only satellite shows a toast and leaves the same menu as the latest
        // dialog, so nothing else opens.
        AlertDialog menu = longPress(list, 0, 1);    // the only satellite is not deleted
        assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Can't be empty", ShadowToast.getTextOfLatestToast());
        for (String name : new String[]{"First New", "Second New"}) {
            SatAMD amd = satAmd(0, 0);
            ((EditText) amd.findViewById(R.id.edtSatAdd_SatName)).setText(name);
            save(amd);
        }
        // The new satellites take ids 2 and 3, the lowest free after 1.
        assertEquals("1:AsiaSat 7, 2:First New, 3:Second New", query("select group_concat(sat_id || ':' || sat_name, ', ') from (select * from sat order by sat_id)"));
        // Each new satellite has one TP, while satellite 1 keeps its three.
        assertEquals("1:3, 2:1, 3:1", query("select group_concat(sat_id || ':' || n, ', ') from (select sat_id, count(*) n from tp group by sat_id order by sat_id)"));
    }

    @Test
    public void modifySavesTheNewValues() {
        openSatList();
        SatAMD amd = satAmd(4, 2);    // Thaicom 8: LNB 9750/10600, 22K Auto
        ((EditText) amd.findViewById(R.id.edtSatAdd_SatName)).setText("Thaicom 6");
        ((EditText) amd.findViewById(R.id.edtSatAdd_Longitude)).setText("78.6");
        choose(amd, R.id.rlSatAdd_Direction, 1);
        choose(amd, R.id.rlSatAdd_LNB_Frequency, 4);
        assertEquals("Off", text(amd, R.id.tvSatAdd_22k));    // Auto does not stay for a single LO
        choose(amd, R.id.rlSatAdd_22k, 1);
        choose(amd, R.id.rlSatAdd_Diseqc_1_0, 2);
        save(amd);
        // The stored values are the dialog indices picked above: direction 1, lnb1 4, switch_22K 1
        // and diseqc10 2.
        assertEquals("Thaicom 6|78.6|1|4|1|2", query("select sat_name || '|' || longitude || '|' || longitude_direct || '|' || lnb1 || '|' || switch_22K || '|' || diseqc10 from sat where sat_id = 4"));
        // Direction 1 is the value the west rows use, so the renamed satellite leaves the east
        // part and ends in the last row, 6.
        assertEquals("Thaicom 6", row(6));
    }

    @Test
    public void lnbTypes0To2Force22KAutoAndOthersRestoreTheSaved22K() throws Exception {
        start();
        sql("update sat set switch_22K = 1 where sat_id = 1");    // AsiaSat 7, LNB 5150: 22K On
        openSatList();
        // Row 2, item 2 modifies the current satellite, whose saved 22K shows as On.
        SatAMD amd = satAmd(2, 2);
        assertEquals("On", text(amd, R.id.tvSatAdd_22k));
        choose(amd, R.id.rlSatAdd_LNB_Frequency, 2);
        // LNB type 2 forces Auto, and the 22K row then ignores clicks, as the next check shows.
        assertEquals("Auto", text(amd, R.id.tvSatAdd_22k));
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        amd.findViewById(R.id.rlSatAdd_22k).performClick();
        assertSame("the 22K row does nothing", last, ShadowAlertDialog.getLatestAlertDialog());
        // Type 6 brings back the saved On.
        choose(amd, R.id.rlSatAdd_LNB_Frequency, 6);
        assertEquals("On", text(amd, R.id.tvSatAdd_22k));
        choose(amd, R.id.rlSatAdd_LNB_Frequency, 0);
        save(amd);
        // Saving with type 0 stores switch_22K 2, the forced Auto, instead of the earlier 1.
        assertEquals("0|2", query("select lnb1 || '|' || switch_22K from sat where sat_id = 1"));
    }

    @Test
    public void deleteRemovesTheSatelliteAndItsTps() {
        openSatList();
        longPress(list, 2, 1);    // AsiaSat 7, the current one: its neighbour GSAT-15 is picked
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so work queued by the confirm click runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 0", query("select (select count(*) from sat where sat_id = 1) || ' ' || (select count(*) from tp where sat_id = 1)"));
        // Six rows remain, and the former row 3 moves up to row 2.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("GSAT-15", row(2));
        satList.findViewById(R.id.btSaveOK).performClick();
        // OK then stores tp 10, the first TP of the neighbour picked in place of the deleted
        // current satellite.
        assertEquals("10", query("select value from config where name = 'CurrentTpID'"));
    }
}
