package com.melsaro.ssf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.melsaro.ssf.host.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Each test starts from a fresh install, the app started through Main as a phone starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<Main> controller;
    protected Main main;
    protected FakeMeter meter;

    @Before
    public void freshInstall() {
        Phone.wipe();
        Common.iPageIndex = 0;
        Common.bReceive = true;
        Common.bForeground = true;
        Common.bBuzzer = true;
        Common.bIsLock = false;
        Common.StrV = 0;
        Common.QuaV = 0;
        Common.SatTotalReceive = 0;
        Common.TpTotalReceive = 0;
        Common.device_app_code = "";
        Common.device_app_version = "0.00";
        Common.device_mode = "";
        Common.device_app_ota_state = "-1";
        Common.device_tp65233_state = "0";
        Common.device_battery_state = "0";
        ClientThread.APP_CONN = false;
        Phone.prepare();
    }

    /** Starts a meter that the app connects to, then the app. */
    protected void startWithMeter() throws Exception {
        meter = new FakeMeter();
        start();
        waitFor(() -> ClientThread.APP_CONN || meter.connected(), 5000);
        assertTrue("the app connects to the meter", meter.connected());
    }

    protected void start() {
        controller = Phone.launch();
        main = controller.get();
    }

    protected <T extends Activity> T page(int index, Class<T> type) {
        String[] tags = {"parameter", "finder", "spectrum", "info"};
        return type.cast(main.getLocalActivityManager().getActivity(tags[index]));
    }

    /** The meter's line reaches the app: sent, then the main looper runs until the handler has it. */
    protected void meterSays(String line) throws Exception {
        meter.send(line);
        Phone.run(300);
    }

    protected void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Phone.run(50);
    }

    protected void waitForSent(String text) {
        waitFor(() -> meter.text().contains(text), 5000);
        assertTrue("meter got " + text + " in: " + meter.text(), meter.text().contains(text));
    }

    @After
    public void stopApp() throws Exception {
        if (controller != null) {
            Phone.run(400); // the pages dismiss their "sending" dialog from a thread 300 ms after a send: not in the next test
            controller.pause().stop().destroy();
        }
        stopTimers();
        if (ClientThread.revHandler != null) ClientThread.revHandler.getLooper().quitSafely();
        ClientThread.revHandler = null;
        if (meter != null) meter.close();
        ClientThread.APP_CONN = false;
    }

    /** The pages' java.util.Timers run on after their activities; cancel them as Timer.cancel() does. */
    private static void stopTimers() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().equals("java.util.TimerThread")) continue;
            Object queue = ReflectionHelpers.getField(t, "queue");
            synchronized (queue) {
                ReflectionHelpers.setField(t, "newTasksMayBeScheduled", false);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                clear.invoke(queue);
                queue.notify();
            }
        }
    }
}
