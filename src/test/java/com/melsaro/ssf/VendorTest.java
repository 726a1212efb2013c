/*
 * Runs a local HttpServer and sets it as the HTTP proxy before starting the app, so the app's
 * requests to the vendor host arrive at this handler. The handler answers the ad version file with
 * the value the test chose, and answers every other request with "ok". It also records any POST
 * with its body. The tests check that start posts the phone info and that the AdVersion config and
 * the queued DownloadManager requests follow the served version: newer ads are queued, and a
 * version that is not newer queues nothing. The proxy properties are cleared and the server
 * stopped after each test.
 */
package com.melsaro.ssf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Build;

import com.melsaro.ssf.host.Phone;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorTest extends AppTest {
    private HttpServer server;
    /**
     * Both flags are written on the server's handler thread and polled by the test thread in
     * waitFor, hence volatile.
     */
    private volatile String post;
    private volatile boolean versionServed;

    /** The maker's server, reached through the proxy settings, serves adVersion as its ad version. */
    private void startWithVendor(String adVersion) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the proxy port is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.12", 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // Requests sent through a proxy carry the full URL, so the match includes the scheme
            // and host.
            boolean version = request.equals("GET http://www.vendor.example/adv/version.txt");
            if (request.startsWith("POST ")) post = request + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (version ? adVersion : "ok").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            // Set only after the reply is written and closed, so a test waking on it knows the app
            // could already read the version.
            if (version) versionServed = true;
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.12");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        start();
    }

    @After
    public void stopVendor() {
        // Cleared so later tests in the same JVM do not send their HTTP through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) server.stop(0);
    }

    @Test
    public void startPostsThePhoneInfoAndQueuesNewerAds() throws Exception {
        startWithVendor("3");
        waitFor(() -> post != null, 5000);
        // The posted form must end with these fields, with s7 taken from Build.MODEL of the
        // Robolectric device.
        String phone = "&s3=112.91&s4=1&s5=22.89&s6=1&s7=" + Build.MODEL + "&s8=1.0";
        assertTrue("posted: " + post, post != null && post.startsWith("POST http://www.vendor.example/db/client_info.php s1=") && post.endsWith(phone));
        Common comm = new Common(main);
        waitFor(() -> comm.getConfig("AdVersion").equals("3"), 5000);
        assertEquals("3", comm.getConfig("AdVersion"));
        assertEquals(5, downloads().getRequestCount());
    }

    @Test
    public void anAdVersionThatIsNotNewerQueuesNothing() throws Exception {
        startWithVendor("0");
        waitFor(() -> versionServed, 5000);
        assertTrue(versionServed);
        // Gives the app 500 ms more of looper time after the version is served, so any download it
        // would queue has time to appear.
        Phone.run(500);
        assertEquals(0, downloads().getRequestCount());
        assertEquals("0", new Common(main).getConfig("AdVersion"));
    }

    private ShadowDownloadManager downloads() {
        // Reads the DownloadManager through the first page, where the app's download requests are
        // counted.
        return shadowOf((DownloadManager) page(0, MainActivity.class).getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
