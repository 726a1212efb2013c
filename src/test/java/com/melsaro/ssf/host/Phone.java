package com.melsaro.ssf.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.melsaro.ssf.Main;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The host's part of starting the app, as a phone does it: used by StartApp and the tests. */
public final class Phone {
    public static final String BUZZER = "/data/data/com.melsaro.ssf/databases/dd.mp3";

    private Phone() {}

    /** Grants what a user would grant, and lets the media player know the buzzer file. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric's media player fails on a data source with no MediaInfo registered. Both the
        // path and the Uri form are registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BUZZER), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(BUZZER)),
                new ShadowMediaPlayer.MediaInfo());
    }

    public static ActivityController<Main> launch() {
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** Runs the main looper for about ms of real time, as the app's timers and sockets run in it. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The do-while steps at least once, even for ms of 0 or less.
        do {
            try {
                // Real sleep gives the socket threads time. idleFor then moves the looper clock by
                // the same 20 ms so that timers fire.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the run stops early.
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /** A fresh install: the app's folder is gone. */
    public static void wipe() {
        delete(new File("/data/data/com.melsaro.ssf"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // Children go first, as a folder that is not empty cannot be deleted. listFiles gives null
        // for a plain file or a missing one.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
