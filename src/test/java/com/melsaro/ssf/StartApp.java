/*
 * Launches Main through Phone with the permissions granted and lets the main looper run for
 * ssf.seconds seconds of real time, 20 by default. It then draws the window's decor view into an
 * ARGB bitmap, writes it as a PNG and walks the view tree, printing the text of each visible,
 * non-empty TextView.
 */
package com.melsaro.ssf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsaro.ssf.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host (Robolectric) for -Dssf.seconds seconds, then saves the
 * screen to target/ssf-screen.png and prints the texts on it. Run with mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.prepare();
        Main main = Phone.launch().get();
        // The value is in seconds and is turned into milliseconds here; with the default,
        // Phone.run gets 20 * 1000 = 20000.
        Phone.run(Long.getLong("ssf.seconds", 20) * 1000);

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size after layout, so the saved image covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/ssf-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/ssf-screen.png. Texts on it:");
        printTexts(screen);
    }

    private static void printTexts(View view) {
        // A view that is not shown is skipped together with all its children, so hidden pages and
        // dialogs print nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become spaces so each text stays on one output line; for example
            // "Sat\r\nA" prints as "Sat A".
            System.out.println("  " + ((TextView) view).getText().toString().replace("\r\n", " ").replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
