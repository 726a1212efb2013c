/*
 * Checks that, with GPSAutoManual set to 1, a simulated GPS position replaces the Finder's
 * location and its angles are recomputed from it. After switching to manual, the location stays at
 * the shown values cut to one decimal, and later positions are ignored.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.melsaro.ssf.host.Phone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class GpsTest extends AppTest {

    @Test
    public void aGpsFixShowsOnTheFinderAndTheAnglesFollowIt() throws Exception {
        sql("update config set value = '1' where name = 'GPSAutoManual'");
        sql("update config set value = '15' where name = 'CurrentTpID'"); // Star One C2, 70.0 W
        startWithMeter();
        meterSays("SSF~2,0");
        waitFor(() -> ClientThread.APP_CONN, 5000);
        main.getTabHost().setCurrentTab(1);
        Find finder = page(1, Find.class);
        assertEquals(finder.getString(R.string.error), text(finder, R.id.tvELV_AngleInfo_Find)); // beyond the horizon of 112.91 E

        ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A negative longitude and latitude show as 43.21 W and 22.91 S, keeping two decimals.
        fix.setLongitude(-43.21);
        fix.setLatitude(-22.91);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        waitFor(() -> text(finder, R.id.tvLongitudeV_Location_Find).equals("43.21"), 3000);

        assertEquals("43.21", text(finder, R.id.tvLongitudeV_Location_Find));
        assertEquals("W", text(finder, R.id.tvLocationV_Location_Find));
        assertEquals("22.91", text(finder, R.id.tvLatitudeV_Location_Find));
        assertEquals("S", text(finder, R.id.tvHemisphereV_Location_Find));
        double g = Math.cos(Math.toRadians(70 - 43.21)) * Math.cos(Math.toRadians(22.91));
        // Uses the same formula as the app. The longitude gap is 70 - 43.21 = 26.79, which with
        // the latitude makes g about 0.822 and the elevation about 49.70.
        String elevation = String.format("%.2f", Math.toDegrees(Math.atan((g - 0.15127) / Math.sqrt(1 - g * g))));
        assertEquals(elevation, text(finder, R.id.tvELV_AngleInfo_Find));

        finder.findViewById(R.id.constraintLayoutLocation_Find).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.ivAutoManual_InputLocation).performClick(); // manual, at the shown location
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        fix.setLongitude(10.5);
        fix.setLatitude(5.5);
        // GPSLocationManager asks for at most one update per 1000 ms, so the elapsed time must
        // move forward for this position to count as new.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L); // past the 1 s update interval
        gps.simulateLocation(fix);
        Phone.run(300);
        // Manual mode keeps 43.2 and 22.9, the shown values cut to one decimal, and ignores the
        // position at 10.5, 5.5.
        assertEquals("43.2 W 22.9 S", text(finder, R.id.tvLongitudeV_Location_Find) + " " + text(finder, R.id.tvLocationV_Location_Find)
                + " " + text(finder, R.id.tvLatitudeV_Location_Find) + " " + text(finder, R.id.tvHemisphereV_Location_Find));
    }

}
