/*
 * Tests of the parameter page against the bundled database, which sql adjusts before start(). A
 * fresh install shows the current satellite and its three TPs, and a tapped TP's id is saved to
 * config. A deleted current TP makes both Parameter and Find fall back to the satellite's first
 * remaining TP. The TP list is sorted by frequency and scrolls to the current TP.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class ParameterTest extends AppTest {

    @Test
    public void freshInstallShowsTheCurrentSatelliteAndPickingATpSavesIt() {
        start();
        MainActivity parameter = page(0, MainActivity.class);
        assertEquals("AsiaSat 7", text(parameter, R.id.tv_sat_name));
        assertEquals("105.5 E", text(parameter, R.id.tvLongDire));
        assertEquals("3760 H 26000", text(parameter, R.id.tvTPFreqPolSymb));
        ListView tps = (ListView) parameter.findViewById(R.id.lv_tp_list);
        assertEquals(3, tps.getCount());
        // Row 1 of the three holds 3960, between 3760 and 4000.
        assertEquals("3960", frequency(tps, 1));
        tps.performItemClick(tps.getAdapter().getView(2, null, tps), 2, 2);
        assertEquals("4000 H 26850", text(parameter, R.id.tvTPFreqPolSymb));
        // Row 2 is stored by its tp_id, 3, not by its position in the list.
        assertEquals("3", new Common(parameter).getConfig("CurrentTpID"));
    }

    @Test
    public void aDeletedCurrentTpFallsBackToTheFirstTpOnEveryPage() throws Exception {
        sql("delete from tp where tp_id = 1"); // CurrentTpID stays 1
        start();
        MainActivity parameter = page(0, MainActivity.class);
        assertEquals("AsiaSat 7", text(parameter, R.id.tv_sat_name));
        // With tp 1 gone, 3960 H 27500 is the first TP left, and both pages show it.
        assertEquals("3960 H 27500", text(parameter, R.id.tvTPFreqPolSymb));
        Find finder = page(1, Find.class);
        assertEquals("AsiaSat 7", text(finder, R.id.tvSatName_Sat_Find));
        assertEquals("3960 H 27500", text(finder, R.id.tvTP_TP_Find));
    }

    @Test
    public void tpListIsInFrequencyOrderAndScrollsToTheCurrentTp() throws Exception {
        // Ten inserts, 3600 through 3690, all below the three existing TPs, giving 13 rows.
        for (int f = 3600; f < 3700; f += 10) sql("insert into tp (sat_id, frequency, symbol_rate) values (1, ?, 27500)", f);
        sql("update config set value = '3' where name = 'CurrentTpID'"); // 4000 H 26850, the last of 13
        start();
        ListView tps = (ListView) page(0, MainActivity.class).findViewById(R.id.lv_tp_list);
        assertEquals("3600", frequency(tps, 0));
        assertEquals("4000", frequency(tps, 12));
        // The current TP sits at index 12, the last row, so a last visible position of 12 shows
        // the list scrolled to it.
        assertEquals(12, tps.getLastVisiblePosition());
    }

    private static String frequency(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tv_tp_list_item_freq)).getText().toString();
    }

}
