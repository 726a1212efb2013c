// Stand-in for the SSF meter, the Wi-Fi satellite signal finder device that the app
// com.melsaro.ssf (ClientThread) talks to on TCP port 4312. It listens on 127.0.0.1:4312,
// answers the app's "SSF~<flag>,..." lines and streams signal or spectrum lines computed
// from a small simulated sky (sky.txt beside this file), keeps a satellite/TP list for the
// sync commands and takes firmware uploads (OTA) by length.
//
// Run from the repo root:  java stubs/meter/SsfMeter.java [sky-file]
// (the sky file defaults to stubs/meter/sky.txt, or sky.txt in the working directory)

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.regex.Pattern;

public class SsfMeter {
    static final int PORT = 4312;
    static final int IF_MIN = 950, IF_MAX = 2150, KU_HIGH_BAND = 11700;
    /** LNB type index -> {first LO, second LO} in MHz; a single-LO LNB repeats its LO. */
    static final int[][] LNB_LO = {
        {9750, 10600}, {9750, 10700}, {9750, 10750}, {5150, 5150}, {5750, 5750}, {5950, 5950},
        {5150, 5750}, {5750, 5150}, {9750, 9750}, {10000, 10000}, {10050, 10050}, {10450, 10450},
        {10600, 10600}, {10700, 10700}, {10750, 10750}, {11250, 11250}, {11300, 11300}};
    static final String[] MARKERS = {"SSF~", "Ota-Length:", "upgrade from server,"};
    static final Pattern SYNC_ROW = Pattern.compile("[67],\\d+,");
    static final Random RND = new Random();

    /** A receivable transponder: MHz, polarisation, kS/s, modulation index, FEC index. */
    record SkyTp(int freq, boolean vertical, int sr, int mod, int fec) {}
    /** Stored satellite and TP rows for the sync commands, as the fields the app sends. */
    record Sat(String id, String name, String lnb1, String k22, String d10, String d11, double longitude, String dir) {}
    record Tp(String satId, String freq, String sr, String polar) {}
    record Store(List<Sat> sats, List<Tp> tps) {}

    static List<SkyTp> sky;
    static volatile Store store = new Store(
        List.of(new Sat("1", "AsiaSat 7", "3", "0", "0", "0", 105.5, "0"),
                new Sat("2", "Hot Bird 13", "0", "2", "0", "0", 13.0, "0")),
        List.of(new Tp("1", "3840", "27500", "0"),
                new Tp("2", "11747", "27500", "0"),
                new Tp("2", "12245", "27500", "0")));
    static volatile int versionCents = 105;   // firmware version 1.05, raised by each OTA

    public static void main(String[] args) throws IOException {
        Path skyFile = Path.of(args.length > 0 ? args[0] : "stubs/meter/sky.txt");
        if (args.length == 0 && !Files.exists(skyFile)) skyFile = Path.of("sky.txt");
        sky = readSky(skyFile);
        log("SSF meter stand-in: " + sky.size() + " sky transponders from " + skyFile
            + ", listening on 127.0.0.1:" + PORT);
        try (ServerSocket server = new ServerSocket()) {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", PORT));
            Conn current = null;
            while (true) {
                Socket socket = server.accept();
                if (current != null) current.close();   // the newest app connection wins
                current = new Conn(socket);
                new Thread(current::serve, "app").start();
            }
        }
    }

    static List<SkyTp> readSky(Path file) throws IOException {
        List<SkyTp> list = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f.length < 5) continue;
            list.add(new SkyTp(Integer.parseInt(f[0]), f[1].equalsIgnoreCase("V"),
                Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])));
        }
        return list;
    }

    /** The LO in use: dual Ku LNBs pick by the 22K tone, dual C band ones by polarisation. */
    static int lo(int lnb, boolean tone22k, boolean vertical) {
        int[] lo = LNB_LO[lnb >= 0 && lnb < LNB_LO.length ? lnb : 0];
        if (lnb == 6 || lnb == 7) return vertical ? lo[1] : lo[0];
        return tone22k ? lo[1] : lo[0];
    }

    static boolean ifOk(int ifMHz) { return ifMHz >= IF_MIN && ifMHz <= IF_MAX; }

    static int num(String s) { return (int) Math.round(Double.parseDouble(s.trim())); }

    static void log(String s) {
        System.out.println(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")) + " " + s);
    }

    static String shorten(String s) { return s.length() > 120 ? s.substring(0, 120) + "..." : s; }

    static String infoLine() {
        return String.format("3,1,%d.%02d,SSF-2A,0", versionCents / 100, versionCents % 100);
    }

    /** One app connection. All state is guarded by the Conn's monitor. */
    static class Conn {
        final Socket socket;
        volatile boolean open = true;
        boolean streaming = true, spectrumMode = false, tuned = false;
        int lnb = 0, lnbPower = 1, tone = 0, freq, sr, polar;   // last tune (flag 0)
        int specStep = 1, spec22k = 2, specPolar = 0;           // last spectrum request (flag 1)
        double[] sweep;                                          // current sweep, dBm per index
        int sweepPos, tick;
        List<Sat> newSats;                                       // phone-to-meter sync in progress
        List<Tp> newTps;
        long otaLength = -1;    // firmware length from "Ota-Length: n", -1 when none is pending
        long stray = 0;         // bytes outside recognised lines: firmware (possibly early)
        long lastStrayMs, lastRawLogMs;

        Conn(Socket socket) { this.socket = socket; }

        void serve() {
            log("app connected from " + socket.getRemoteSocketAddress());
            try (InputStream in = socket.getInputStream()) {
                synchronized (this) { send(infoLine()); send("2,0"); send("5,1"); }
                Thread streamer = new Thread(this::stream, "stream");
                streamer.setDaemon(true);
                streamer.start();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (this) {
                        for (int i = 0; i < n; i++) {
                            if (otaLength >= 0) {   // length known: the next bytes are firmware
                                int take = (int) Math.max(1, Math.min(n - i, otaLength - stray));
                                addStray(null, 0, take);
                                i += take - 1;
                                continue;
                            }
                            line.write(buf[i]);
                            if (buf[i] == '\n') { handleSegment(line.toByteArray()); line.reset(); }
                        }
                    }
                }
            } catch (IOException e) {
                if (open) log("connection error: " + e.getMessage());
            } finally {
                close();
                log("app disconnected");
            }
        }

        void close() {
            open = false;
            try { socket.close(); } catch (IOException ignored) { }
        }

        synchronized void send(String fields) {
            if (!open) return;
            try {
                socket.getOutputStream().write(("SSF~" + fields + "\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                close();
                return;
            }
            if (!fields.startsWith("0,") && !fields.startsWith("1,")) log("-> SSF~" + fields);
        }

        /** Streams signal lines twice a second or spectrum batches every 100 ms. */
        void stream() {
            while (open) {
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                synchronized (this) {
                    if (!streaming) continue;
                    if (spectrumMode) sendSpectrumBatch();
                    else if (++tick % 5 == 0) send(signalLine());
                }
            }
        }

        /** A received line (with its "\n"); anything before a known marker counts as firmware. */
        void handleSegment(byte[] seg) {
            String raw = new String(seg, StandardCharsets.ISO_8859_1);   // one char per byte
            int p = -1;
            for (String m : MARKERS) {
                int q = raw.indexOf(m);
                if (q >= 0 && (p < 0 || q < p)) p = q;
            }
            if (p < 0 && SYNC_ROW.matcher(raw).lookingAt()) p = 0;
            if (p < 0) { addStray(seg, 0, seg.length); return; }
            if (p > 0) addStray(seg, 0, p);
            String text = new String(seg, p, seg.length - p, StandardCharsets.UTF_8).strip();
            log("<- " + text);
            try {
                command(text);
            } catch (RuntimeException e) {
                log("   ignored, bad line: " + e);
            }
        }

        /** Counts bytes towards the firmware; early bytes older than 5 s are forgotten. */
        void addStray(byte[] seg, int from, int len) {
            long now = System.currentTimeMillis();
            if (otaLength < 0 && now - lastStrayMs > 5_000) stray = 0;
            stray += len;
            lastStrayMs = now;
            String text = seg == null ? "" : new String(seg, from, len, StandardCharsets.ISO_8859_1).strip();
            if (otaLength < 0 && len < 200 && text.chars().allMatch(c -> c >= 32 && c < 127)) {
                if (!text.isEmpty()) log("<- ? " + text + "   (unrecognised)");
            } else if (now - lastRawLogMs > 1000) {
                lastRawLogMs = now;
                log("<- [raw bytes: " + stray + (otaLength >= 0 ? " of " + otaLength : " so far") + "]");
            }
            if (otaLength >= 0 && stray >= otaLength) finishOta();
        }

        void finishOta() {
            log("OTA: all " + otaLength + " firmware bytes received");
            otaLength = -1;
            stray = 0;
            versionCents++;
            send("4,2");
            send(infoLine());
        }

        void command(String text) {
            if (text.startsWith("Ota-Length:")) {
                long n = Long.parseLong(text.substring("Ota-Length:".length()).trim());
                send("4,-2");
                if (n <= 0) { send("4,0"); return; }
                otaLength = n;
                if (System.currentTimeMillis() - lastStrayMs > 5_000) stray = 0;
                lastStrayMs = System.currentTimeMillis();
                if (stray >= otaLength) finishOta();   // the bytes came before the length line
                return;
            }
            if (text.startsWith("upgrade from server,")) {
                String[] p = text.split(",", -1);
                boolean ok = !p[1].isBlank();
                send("4,-2");
                Thread t = new Thread(() -> {
                    try { Thread.sleep(2000); } catch (InterruptedException e) { return; }
                    synchronized (this) {
                        if (!ok) { send("4,0"); return; }
                        versionCents++;
                        send("4,2");
                        send(infoLine());
                    }
                });
                t.setDaemon(true);
                t.start();
                return;
            }
            boolean framed = text.startsWith("SSF~");
            String[] f = (framed ? text.substring(4) : text).split(",", -1);
            int flag = Integer.parseInt(f[0].trim());
            if (!framed) {   // raw sync rows of a phone-to-meter sync
                if (newSats == null) { log("   ignored, no sync in progress"); return; }
                if (flag == 6) newSats.add(new Sat(f[2], f[3], f[4], f[5], f[6], f[7], Double.parseDouble(f[8]), f[9]));
                else newTps.add(new Tp(f[2], f[3], f[4], f[5]));
                return;
            }
            switch (flag) {
                case 0 -> {   // 0,1,0,lnb1,0,diseqc11,0,2,diseqc10,lnb_power,22k,dir,freq,sr,polar
                    lnb = num(f[3]); lnbPower = num(f[9]); tone = num(f[10]);
                    freq = num(f[12]); sr = num(f[13]); polar = num(f[14]);
                    tuned = true;
                    spectrumMode = false;
                    int ifMHz = Math.abs(freq - lo(lnb, tone == 1, polar == 1));
                    SkyTp tp = lockedTp();
                    log("   tune " + freq + (polar == 1 ? " V " : " H ") + sr + ", LNB " + lnb
                        + (lnbPower == 1 ? "" : " (power off)") + ", IF " + ifMHz + " -> "
                        + (tp != null ? "lock on " + tp : "no signal"));
                }
                case 1 -> {   // 1,sample,diseqc,22k,polar
                    specStep = 1 << Math.max(0, Math.min(3, num(f[1])));
                    spec22k = num(f[3]);
                    specPolar = num(f[4]);
                    spectrumMode = true;
                    sweep = null;
                }
                case 2 -> streaming = f[1].trim().equals("1");
                case 8 -> sendStore();
                case 10 -> { newSats = new ArrayList<>(); newTps = new ArrayList<>(); }
                case 11 -> {
                    int count = num(f[1]);
                    if (newSats != null && newSats.size() == count) {
                        store = new Store(List.copyOf(newSats), List.copyOf(newTps));
                        send("11," + newSats.size() + "," + newTps.size());
                    } else {
                        log("   sync failed: " + (newSats == null ? "no sync started" : newSats.size() + " satellites came, " + count + " announced"));
                        send("11,9999,0");
                    }
                    newSats = null;
                    newTps = null;
                }
                default -> log("   ignored, unknown flag " + flag);
            }
        }

        /** Meter-to-phone sync: each satellite, then its TPs, then the totals. */
        void sendStore() {
            Store st = store;
            int i = 0, j = 0;
            for (Sat s : st.sats()) {
                send(String.join(",", "8", "" + i++, s.id(), s.name(), s.lnb1(), s.k22(), s.d10(), s.d11(),
                    "" + Math.round(s.longitude() * 10), s.dir()));
                for (Tp t : st.tps())
                    if (t.satId().equals(s.id()))
                        send(String.join(",", "9", "" + j++, t.satId(), t.freq(), t.sr(), t.polar()));
            }
            send("13," + i + "," + j);
        }

        /** The sky TP the last tune receives, or null. */
        SkyTp lockedTp() {
            if (!tuned || lnbPower != 1 || !ifOk(Math.abs(freq - lo(lnb, tone == 1, polar == 1)))) return null;
            for (SkyTp t : sky)
                if (Math.abs(t.freq() - freq) <= 3 && t.vertical() == (polar == 1)
                        && Math.abs(t.sr() - sr) <= t.sr() / 100) return t;
            return null;
        }

        String signalLine() {
            SkyTp t = lockedTp();
            if (t == null) return "0," + (5 + RND.nextInt(16)) + ",0,0,0,0,0,0,0," + (25 + RND.nextInt(10));
            return String.format(Locale.ROOT, "0,%d,%d,1,%d,%.1E,%d,%d,%d,%d",
                76 + RND.nextInt(7), 66 + RND.nextInt(9), 1050 + RND.nextInt(150),
                (1 + RND.nextInt(90)) * 1e-8, t.mod(), t.fec(), t.mod() == 2 ? 1 : 0, 66 + RND.nextInt(5));
        }

        /** Sends the next part of the sweep; a whole sweep takes 15 batches (~1.5 s). */
        void sendSpectrumBatch() {
            if (sweep == null) { sweep = computeSweep(); sweepPos = 0; }
            int batch = (1200 / specStep + 1 + 14) / 15;
            for (int k = 0; k < batch && sweepPos <= 1200; k++, sweepPos += specStep)
                send(String.format(Locale.ROOT, "1,%d,%.1f", sweepPos, sweep[sweepPos]));
            if (sweepPos > 1200) sweep = null;
        }

        /** Noise floor plus a peak at the IF of each sky TP of the chosen polarisation. */
        double[] computeSweep() {
            double[] s = new double[1201];
            for (int i = 0; i <= 1200; i++) s[i] = -85 + RND.nextGaussian();
            for (SkyTp t : sky) {
                if (t.vertical() != (specPolar == 1)) continue;
                boolean high = spec22k == 1 || (spec22k == 2 && t.freq() >= KU_HIGH_BAND);
                int ifMHz = Math.abs(t.freq() - lo(lnb, high, t.vertical()));
                double half = t.sr() / 2000.0;   // width ~ symbol rate in MHz
                for (int i = 0; i <= 1200; i++) {
                    double d = Math.abs(IF_MIN + i - ifMHz);
                    double level = (d <= half ? -35 : -35 - (d - half) * 12) + RND.nextGaussian() * 0.5;
                    s[i] = Math.max(s[i], level);
                }
            }
            return s;
        }
    }
}
