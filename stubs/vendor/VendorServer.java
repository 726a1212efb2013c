// Stand-in for the maker's web server (www.vendor.example) that the app com.melsaro.ssf
// posts its client info to and fetches its ads from. The app reaches it through the JVM's
// HTTP proxy settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so requests come
// as proxy requests with an absolute URI; they are handled by path whatever the host.
//
// Run from the repo root:  java stubs/vendor/VendorServer.java [port] [adVersion]
// (defaults 8088 and 1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class VendorServer {
    static final Map<String, String> FIELDS = Map.of("s1", "MAC", "s3", "longitude", "s4", "longitude direction",
        "s5", "latitude", "s6", "latitude direction", "s7", "phone model", "s8", "app version");
    static final Color[] COLORS = {new Color(0xD32F2F), new Color(0x388E3C), new Color(0x1976D2), new Color(0xFBC02D)};
    static final String AD_PAGE = """
        <!DOCTYPE html>
        <html><head><meta charset="utf-8"><title>SSF ads (placeholder)</title></head>
        <body style="margin:0;background:#222;color:#fff;font-family:sans-serif">
        <p>Placeholder ads from the vendor stand-in</p>
        <img src="1.png" alt="ad 1"><img src="2.png" alt="ad 2"><img src="3.png" alt="ad 3"><img src="4.png" alt="ad 4">
        </body></html>
        """;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        String adVersion = args.length > 1 ? args[1] : "1";
        byte[][] pngs = new byte[4][];
        for (int i = 0; i < 4; i++) pngs[i] = png(COLORS[i]);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
                System.out.println(method + " " + ex.getRequestURI());
                if (method.equals("POST") && path.equals("/db/client_info.php")) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    for (String pair : body.split("&")) {
                        String[] kv = pair.split("=", 2);
                        System.out.println("  " + kv[0] + " (" + FIELDS.getOrDefault(kv[0], "?") + ") = "
                            + (kv.length > 1 ? kv[1] : ""));
                    }
                    reply(ex, 200, "text/plain; charset=utf-8", "OK".getBytes(StandardCharsets.UTF_8));
                } else if (method.equals("GET") && path.equals("/adv/version.txt")) {
                    reply(ex, 200, "text/plain; charset=utf-8", (adVersion + "\n").getBytes(StandardCharsets.UTF_8));
                } else if (method.equals("GET") && path.equals("/adv/adslider.html")) {
                    reply(ex, 200, "text/html; charset=utf-8", AD_PAGE.getBytes(StandardCharsets.UTF_8));
                } else if (method.equals("GET") && path.matches("/adv/[1-4]\\.png")) {
                    reply(ex, 200, "image/png", pngs[path.charAt(5) - '1']);
                } else {
                    reply(ex, 404, "text/plain; charset=utf-8", "Not found\n".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        System.out.println("Vendor web server stand-in on 127.0.0.1:" + port + ", ad version " + adVersion);
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        System.out.println("  -> " + status + ", " + body.length + " bytes");
    }

    /** A solid coloured 320x160 PNG placeholder. */
    static byte[] png(Color color) throws IOException {
        BufferedImage img = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
