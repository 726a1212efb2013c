/*
 * Checks that the ad page loads on whichever tab is current until the meter answers, and that a
 * Customer config value of 1 keeps it from loading at all.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.webkit.WebView;

import com.melsaro.ssf.host.Phone;

import org.junit.Test;

public class AdTest extends AppTest {
    private static final String AD = "file://" + Common.AD_PATH + "adslider.html";

    @Test
    public void theCurrentPageShowsTheAdUntilTheMeterConnects() throws Exception {
        meter = new FakeMeter();
        start();
        WebView parameterAd = (WebView) page(0, MainActivity.class).findViewById(R.id.wvAD);
        assertShown(parameterAd);
        main.getTabHost().setCurrentTab(2);
        assertShown(Spectrum.wvADSpec);
        // Leaving the Parameter tab blanks its ad view rather than only hiding it.
        assertEquals("about:blank", parameterAd.getUrl());
        main.getTabHost().setCurrentTab(3);
        assertShown(Info.wvADInfo);

        waitFor(meter::connected, 5000);
        // After this meter line, all three ad views are expected to become hidden.
        meter.send("SSF~2,0");
        waitFor(() -> Info.wvADInfo.getVisibility() == View.GONE, 5000); // the state handler runs each second
        assertEquals(View.GONE, parameterAd.getVisibility());
        assertEquals(View.GONE, Spectrum.wvADSpec.getVisibility());
        assertEquals(View.GONE, Info.wvADInfo.getVisibility());
    }

    @Test
    public void customerOneNeverShowsTheAd() throws Exception {
        sql("update config set value = '1' where name = 'Customer'");
        start();
        // Runs the main looper for 1.5 s, longer than one state-handler tick, before checking that
        // the ad stayed blank.
        Phone.run(1500);
        assertEquals("about:blank", ((WebView) page(0, MainActivity.class).findViewById(R.id.wvAD)).getUrl());
    }

    private void assertShown(WebView ad) {
        waitFor(() -> AD.equals(ad.getUrl()), 3000); // the state handler runs each second
        assertEquals(AD, ad.getUrl());
        assertEquals(View.VISIBLE, ad.getVisibility());
    }
}
