/*
 * Checks the Finder tab with a connected fake meter. A meter line fills the strength and quality
 * texts and bars, and the TP arrows send the neighbouring TP and save it as current. The pointing
 * angles match hand-worked values, or read Error when the chosen satellite is below the horizon.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class FinderMeterTest extends AppTest {

    @Test
    public void strengthQualityShowAndTpButtonsSendTheirTp() throws Exception {
        Find find = openFinder();
        // The texts update only after the line is handled, so the test waits for quality before
        // reading both.
        waitFor(() -> text(find, R.id.tvQuaV_Find).equals("62 %"), 3000);
        assertEquals("75 %", text(find, R.id.tvStrV_Find));
        assertEquals("62 %", text(find, R.id.tvQuaV_Find));
        assertEquals(75, ((ProgressBar) find.findViewById(R.id.pbStr_Find)).getProgress());
        assertEquals(62, ((ProgressBar) find.findViewById(R.id.pbQua_Find)).getProgress());

        meter.clear();
        // From TP 1, the next arrow moves to TP 2 (3960 H 27500) and the back arrow returns to TP
        // 1 (3760 H 26000).
        find.findViewById(R.id.ivNext_TP_Find).performClick();
        waitForSent("SSF~0,1,0,3,0,0,0,2,0,1,0,0,3960,27500,0\r\n");
        assertEquals("3960 H 27500", text(find, R.id.tvTP_TP_Find));
        meter.clear();
        find.findViewById(R.id.ivBack_TP_Find).performClick();
        waitForSent("SSF~0,1,0,3,0,0,0,2,0,1,0,0,3760,26000,0\r\n");
        assertEquals("3760 H 26000", text(find, R.id.tvTP_TP_Find));
        assertEquals("1", new Common(find).getConfig("CurrentTpID"));
    }

    /** AsiaSat 7 (105.5E) from 112.91E 22.89N, worked out by hand; Star One C2 (70.0W) is beyond the horizon. */
    @Test
    public void anglesMatchTheHandWorkedValuesAndBeyondTheHorizonIsAnError() throws Exception {
        Find find = openFinder();
        // Each angle may differ from the hand-worked value by up to 0.02 degrees.
        assertEquals(61.92, Double.parseDouble(text(find, R.id.tvELV_AngleInfo_Find)), 0.02);
        assertEquals(161.51, Double.parseDouble(text(find, R.id.tvAZV_AngleInfo_Find)), 0.02);
        assertEquals(-16.99, Double.parseDouble(text(find, R.id.tvPOV_AngleInfo_Find)), 0.02);

        find.findViewById(R.id.constraintLayoutSat_Find).performClick();
        Intent intent = shadowOf((Activity) main).getNextStartedActivityForResult().intent;
        SatList satList = Robolectric.buildActivity(SatList.class, intent).setup().get();
        ListView sats = satList.findViewById(R.id.lv_sat_list);
        // Clicks every row whose name matches, so the lookup is by name rather than by list
        // position.
        for (int i = 0; i < sats.getCount(); i++) {
            if ("Star One C2".equals(((Map<?, ?>) sats.getItemAtPosition(i)).get("tv_sat_name"))) {
                sats.performItemClick(sats.getAdapter().getView(i, null, sats), i, i);
            }
        }
        satList.findViewById(R.id.btSaveOK).performClick();
        // The result goes to Main, whose onActivityResult passes it to the current page, here
        // Find.
        shadowOf((Activity) main).receiveResult(intent, Activity.RESULT_OK, intent);
        assertEquals("Star One C2", text(find, R.id.tvSatName_Sat_Find));
        assertEquals("Error", text(find, R.id.tvELV_AngleInfo_Find));
        assertEquals("Error", text(find, R.id.tvAZV_AngleInfo_Find));
        assertEquals("Error", text(find, R.id.tvPOV_AngleInfo_Find));
    }

    /** A connected meter (angles are random on purpose without one), then the Finder tab. */
    private Find openFinder() throws Exception {
        startWithMeter();
        // The 75 and 62 in this line are the values the strength and quality assertions expect.
        meterSays("SSF~0,75,62,1,1150,1.5E-6,1,6,0,68");
        main.getTabHost().setCurrentTab(1);
        return page(1, Find.class);
    }

}
