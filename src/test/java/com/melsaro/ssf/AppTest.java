package com.melsaro.ssf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.melsaro.ssf.host.Phone;
import com.melsaro.ssf.location.GPSLocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Each test starts from a fresh install, the app started through Main as a phone starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<Main> controller;
    protected Main main;
    protected FakeMeter meter;

    /**
     * Common and ClientThread keep static state across tests in one JVM, so each field is reset to
     * what a first launch expects.
     */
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
        // The singleton would keep the previous test's LocationManager. Clearing it makes
        // getInstance build one for this test's application.
        ReflectionHelpers.setStaticField(GPSLocationManager.class, "instance", null);
        Phone.prepare();
    }

    /** Starts a meter that the app connects to, then the app. */
    protected void startWithMeter() throws Exception {
        meter = new FakeMeter();
        start();
        // APP_CONN can turn true before the meter's accept thread records the socket, so the
        // assert checks the meter's side.
        waitFor(() -> ClientThread.APP_CONN || meter.connected(), 5000);
        assertTrue("the app connects to the meter", meter.connected());
    }

    /** Without a meter, the app first asks to connect: that prompt is up before a test acts. */
    protected void start() {
        controller = Phone.launch();
        main = controller.get();
        // With a meter there is no connect prompt to wait for.
        if (meter == null) waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
    }

    /** Before start(): installs the database as the app does, then changes it with sql. */
    protected static void sql(String sql, Object... args) throws IOException {
        // This installs the database file first, so the change lands in the copy the app will
        // open.
        new MyDatabaseHelper(RuntimeEnvironment.getApplication()).createDataBase();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MyDatabaseHelper.DB_PATH + MyDatabaseHelper.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The first column of the first row, from the app's database. */
    protected static String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(MyDatabaseHelper.DB_PATH + MyDatabaseHelper.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            // Null when the query returns no rows.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Long-presses a list row and picks item of the menu that opens. */
    protected static AlertDialog longPress(ListView list, int row, int item) {
        // The row is passed as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        return menu;
    }

    protected <T extends Activity> T page(int index, Class<T> type) {
        // This must stay in the same order as Main.TAGS.
        String[] tags = {"parameter", "finder", "spectrum", "info"};
        return type.cast(main.getLocalActivityManager().getActivity(tags[index]));
    }

    /** The meter's line reaches the app: sent, then the main looper runs until the handler has it. */
    protected void meterSays(String line) throws Exception {
        meter.send(line);
        // 300 ms of main-looper time lets the line pass through ClientThread to the page's
        // handler.
        Phone.run(300);
    }

    protected void waitFor(BooleanSupplier condition, long ms) {
        // The deadline is wall-clock time. A condition already true costs no looper time. On
        // timeout this returns quietly and the caller asserts.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Phone.run(50);
    }

    protected void waitForSent(String text) {
        waitFor(() -> meter.text().contains(text), 5000);
        assertTrue("meter got " + text + " in: " + meter.text(), meter.text().contains(text));
    }

    @After
    public void stopApp() throws Exception {
        // A page's "sending" dialog closes from its own thread 300 ms after a send: let it close here, not in the next test.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 2000);
        // controller is null when a test failed before start().
        if (controller != null) controller.pause().stop().destroy();
        stopTimers();
        // This stops ClientThread's looper after its queued messages. It is cleared so the next
        // test's app makes a new one.
        if (ClientThread.revHandler != null) ClientThread.revHandler.getLooper().quitSafely();
        ClientThread.revHandler = null;
        if (meter != null) meter.close();
        ClientThread.APP_CONN = false;
    }

    /** The pages' java.util.Timers run on after their activities; cancel them as Timer.cancel() does. */
    private static void stopTimers() throws Exception {
        // Timer threads are found by class name, because java.util.TimerThread is not public.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getClass().getName().equals("java.util.TimerThread")) continue;
            Object queue = ReflectionHelpers.getField(t, "queue");
            synchronized (queue) {
                // With this false, the thread's loop exits once it wakes to the emptied queue.
                ReflectionHelpers.setField(t, "newTasksMayBeScheduled", false);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                clear.invoke(queue);
                queue.notify();
            }
        }
    }
}
