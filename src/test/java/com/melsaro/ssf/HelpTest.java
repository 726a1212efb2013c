/*
 * Robolectric tests that drive real activities and views. Help links on the first two pages start
 * the help activity, and the WebView of a freshly built Help activity must load the bundled
 * manual. The two input screens must inflate their edit fields, and the level view is drawn onto a
 * bitmap whose pixels are then sampled. The help helper chains a click, the captured start intent
 * and a Help activity built from that intent, so each assertion covers the whole hop from page to
 * loaded URL.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HelpTest extends AppTest {

    @Test
    public void helpOpensTheManualAtTheTopOrAtItsSecondPart() {
        // start() comes first because page() looks pages up by tab index.
        start();
        // Page 0 passes help type "0" and lands at the manual's top. Page 1 passes "1", and the
        // URL gains the fragment of the second part.
        assertEquals("file:///android_asset/CSM_Manual.html", help(page(0, MainActivity.class), R.id.tvHintMainPlus, "0"));
        assertEquals("file:///android_asset/CSM_Manual.html#-2-", help(page(1, Find.class), R.id.tvHintFinderPlus, "1"));
    }

    private static String help(Activity page, int plus, String helpType) {
        page.findViewById(plus).performClick();
        // The click only records a started-for-result intent. Help is then built from that same
        // intent, so the extra checked here is the one Help reads.
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(helpType, intent.getStringExtra("helpType"));
        Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
        return shadowOf((WebView) help.findViewById(R.id.wvManual)).getLastLoadedUrl();
    }

    @Test
    public void inputScreensOpenTheirLayouts() {
        Activity location = Robolectric.buildActivity(InputLocation.class).setup().get();
        assertTrue(location.findViewById(R.id.edtLongitudeV_InputLocation) instanceof EditText);
        assertTrue(location.findViewById(R.id.edtLatitudeV_InputLocation) instanceof EditText);
        Activity offset = Robolectric.buildActivity(InputOffSetAngle.class).setup().get();
        assertTrue(offset.findViewById(R.id.edtOffsetAngleV_InputOffAngle) instanceof EditText);
    }

    @Test
    public void levelDrawsItsBubbleOnItsRoundBackground() {
        SuiPingView level = new SuiPingView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // The bitmap side comes from the background image's width and is used for both dimensions,
        // so the checks assume a square picture.
        int size = level.back.getWidth();
        Bitmap screen = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        level.draw(new Canvas(screen));

        // Samples the pixel at the bubble's own half width and height, a point the test expects
        // the bubble to cover in mostly red.
        int bubble = screen.getPixel(level.bubble.getWidth() / 2, level.bubble.getHeight() / 2);
        assertTrue(Integer.toHexString(bubble), Color.red(bubble) > 200 && Color.green(bubble) < 100 && Color.blue(bubble) < 100);
        // Three quarters across and a quarter down lies inside the round background and away from
        // that sample, and must be opaque white.
        int back = screen.getPixel(size * 3 / 4, size / 4);
        assertTrue(Integer.toHexString(back), Color.alpha(back) == 255 && Color.red(back) == 255 && Color.green(back) == 255);
        // The bottom-right corner lies outside the round background, so it stays fully
        // transparent.
        assertEquals(0, Color.alpha(screen.getPixel(size - 1, size - 1)));
    }
}
