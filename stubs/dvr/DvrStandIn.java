/*
 * DvrStandIn: a plain stand-in for the Wi-Fi car recorder (dash cam) the app talks to, for the
 * tests and for the README's start on this machine. It is NOT the device's firmware: it only
 * answers what the app asks, the way the app's own code reads the answers.
 *
 *   HTTP :80    /?custom=1&cmd=N[&par=N|&str=S]  -> the recorder's XML (<Function><Cmd>..<Status>..)
 *               /CARDV/...                       -> file bytes; ?custom=1&cmd=4001 thumbnail; ?del=1 delete
 *   HTTP :8192  MJPEG live view (multipart/x-mixed-replace, 160x120 frames, ~10 fps)
 *   TCP  :3333  notices, four lines each, one holding <Status>N</Status> (9 rec started, 10 stopped, 14 locked)
 *
 * Its SD card is a folder (CARDV/MOVIE, CARDV/MOVIE/RO, CARDV/RO, CARDV/PHOTO); the card is "in"
 * while that folder exists. Binds to the address in system property dvr.ip (default 127.0.0.1).
 * By hand:  java stubs/dvr/DvrStandIn.java <cardFolder>      In tests:  DvrStandIn.start(card) ... stop()
 * Only JDK classes, so it runs as a single source file (JDK 17). Port 80 is a small HTTP/1.1 server of
 * its own (one request per connection, Connection: close) because com.sun.net.httpserver refuses
 * the request line "GET ?custom=1&cmd=3014" (no slash) that some clients send for "http://ip:80?...".
 */
package dvr;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.IntConsumer;

public class DvrStandIn {
    public static final String FIRMWARE = "DVR-STANDIN-V1.0";
    static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
    static final String BOUNDARY = "dvrstandinframe";
    static final String[] FOLDERS = {"CARDV/MOVIE", "CARDV/MOVIE/RO", "CARDV/RO", "CARDV/PHOTO"};
    static final long NOTICE_DELAY_MS = 300; // 9/10 go out after the 2001 reply, as the app expects
    static final int UNKNOWN = -256, FAIL = -1;
    // Notice connections of stopped stand-ins: kept open and silent (a recorder gone out of range
    // sends no FIN).
    static final List<Socket> PARKED = new CopyOnWriteArrayList<>();

    // State the tests read (and may set).
    public volatile boolean recording;
    public volatile long recordingSince;          // epoch ms of the last 2001 par=1; 2016 answers seconds since
    public volatile int mode, resolution, segment, audio, gsensor, camera;
    public volatile String date, time;            // last 3005 / 3006 str (null: never set)
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final Set<Integer> refuse = ConcurrentHashMap.newKeySet();

    final File card;
    final Path root;
    volatile boolean running = true;
    volatile Duration clockOffset = Duration.ZERO;
    int photoSeq = 1;
    ServerSocket http, mjpeg, notices;
    final List<Socket> connections = new CopyOnWriteArrayList<>(), clients = new CopyOnWriteArrayList<>();
    final List<Thread> acceptors = new CopyOnWriteArrayList<>();

    DvrStandIn(File card) {
        this.card = card;
        this.root = card.toPath().toAbsolutePath().normalize();
        defaults();
    }

    void defaults() { mode = 1; resolution = 0; segment = 2; audio = 1; gsensor = 2; camera = 0; }

    public static DvrStandIn start(File card) throws IOException {
        DvrStandIn d = new DvrStandIn(card);
        if (card.isDirectory()) for (String f : FOLDERS) new File(card, f).mkdirs();
        InetAddress ip = InetAddress.getByName(System.getProperty("dvr.ip", "127.0.0.1"));
        try {
            d.http = listen(ip, 80);
            d.mjpeg = listen(ip, 8192);
            d.notices = listen(ip, 3333);
        } catch (IOException e) {
            d.stop();
            throw e;
        }
        d.acceptors.add(daemon(() -> d.acceptLoop(d.http, s -> { d.connections.add(s); daemon(() -> d.serve(s)); })));
        d.acceptors.add(daemon(() -> d.acceptLoop(d.mjpeg, s -> { d.connections.add(s); daemon(() -> d.stream(s)); })));
        d.acceptors.add(daemon(() -> d.acceptLoop(d.notices, d::noticeClient)));
        return d;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("usage: java DvrStandIn.java <cardFolder>"); System.exit(2); }
        DvrStandIn d = start(new File(args[0]));
        System.out.println("DVR stand-in on " + System.getProperty("dvr.ip", "127.0.0.1")
                + " (80, 8192, 3333), card " + d.root + (d.cardIn() ? "" : " (absent: no card)"));
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Closes every port, HTTP connection and live-view stream; open notice connections are parked (see PARKED). */
    public void stop() {
        running = false;
        for (Closeable c : new Closeable[]{http, mjpeg, notices}) closeQuietly(c);
        // A socket closed under a blocked accept() is released only when accept() returns: wait
        // for that, so that start() right after stop() can bind the ports again.
        for (Thread t : acceptors) try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        connections.forEach(DvrStandIn::closeQuietly);
        PARKED.addAll(clients);
        clients.clear();
    }

    /** Sends a notice to every connected 3333 client, now. */
    public void notice(int status) {
        if (!running) return;
        byte[] b = (HEAD + "<Function>\n<Cmd>3020</Cmd><Status>" + status + "</Status>\n</Function>\n")
                .getBytes(StandardCharsets.UTF_8);
        for (Socket s : clients) {
            try {
                synchronized (s) { s.getOutputStream().write(b); s.getOutputStream().flush(); }
            } catch (IOException e) { clients.remove(s); closeQuietly(s); }
        }
    }

    /** Ends every 3333 stream from the recorder's side (the app reads end of stream); each stays a client until the app closes it. */
    public void endNotices() {
        for (Socket s : clients) try { s.shutdownOutput(); } catch (IOException e) { clients.remove(s); closeQuietly(s); }
    }

    /** Number of connected 3333 clients (tests wait for the app's socket before a notice). */
    public int noticeClients() { return clients.size(); }

    public boolean cardIn() { return card.isDirectory(); }

    // ---- port 80 ----

    /** A reply: a body, or a file streamed from the card. */
    record Reply(int code, String type, byte[] body, Path file) {
        static Reply of(int code, String type, String text) { return new Reply(code, type, text.getBytes(StandardCharsets.UTF_8), null); }
        static Reply xml(String text) { return of(200, "text/xml; charset=UTF-8", text); }
    }

    void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] request = String.valueOf(readLine(in)).split(" ");
            skipRequestHead(in); // headers: unused
            if (request.length < 2) return;
            String target = request[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q), query = q < 0 ? null : target.substring(q + 1);
            if (path.isEmpty()) path = "/";
            received.add(path + (query == null ? "" : "?" + query));
            Reply r;
            try { r = respond(URLDecoder.decode(path, StandardCharsets.UTF_8), params(query)); }
            catch (RuntimeException e) { e.printStackTrace(); r = Reply.of(500, "text/plain", "error\n"); }
            long length = r.file() != null ? Files.size(r.file()) : r.body().length;
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            out.write(("HTTP/1.1 " + r.code() + (r.code() == 200 ? " OK" : r.code() == 404 ? " Not Found" : " Error")
                    + "\r\nContent-Type: " + r.type() + "\r\nContent-Length: " + length
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!request[0].equals("HEAD")) {
                if (r.file() != null) Files.copy(r.file(), out); else out.write(r.body());
            }
            out.flush();
        } catch (IOException e) {
            // client gone, or stop()
        } finally {
            connections.remove(s);
        }
    }

    Reply respond(String path, Map<String, String> p) throws IOException {
        if (path.startsWith("/CARDV/")) return file(path, p);
        if (!"1".equals(p.get("custom")) || !p.containsKey("cmd")) return Reply.of(404, "text/plain", "not found\n");
        int cmd;
        try { cmd = Integer.parseInt(p.get("cmd")); } catch (NumberFormatException e) { cmd = 0; }
        return Reply.xml(command(cmd, p.get("par"), p.get("str")));
    }

    String command(int cmd, String parText, String str) {
        if (refuse.contains(cmd)) return reply(cmd, FAIL, "");
        Integer par = null;
        try { if (parText != null) par = Integer.valueOf(parText); } catch (NumberFormatException ignored) { }
        switch (cmd) {
            case 1001: return reply(cmd, cardIn() && shoot() ? 0 : FAIL, "");
            case 2001:
                if (par == null || par < 0 || par > 1) return reply(cmd, FAIL, "");
                if (par == 1 && !cardIn()) return reply(cmd, FAIL, "");
                if ((par == 1) != recording) {
                    recording = par == 1;
                    if (recording) recordingSince = System.currentTimeMillis();
                    int n = recording ? 9 : 10;
                    daemon(() -> { sleep(NOTICE_DELAY_MS); notice(n); });
                }
                return reply(cmd, 0, "");
            case 2016:
                long secs = recording ? (System.currentTimeMillis() - recordingSince) / 1000 : 0;
                return reply(cmd, 0, "<Value>" + secs + "</Value>\n");
            case 2002: return set(cmd, par, 1, v -> resolution = v);   // 0 1080p, 1 720p
            case 2003: return set(cmd, par, 3, v -> segment = v);      // 0 off, 1/2/3: 1, 3, 5 min
            case 2007: return set(cmd, par, 1, v -> audio = v);        // 0 off, 1 on
            case 2011: return set(cmd, par, 3, v -> gsensor = v);      // 0 off, 1 low, 2 mid, 3 high
            case 3028: return set(cmd, par, 3, v -> camera = v);
            case 3001: return set(cmd, par, 2, v -> { mode = v; if (v != 1) recording = false; }); // 0 photo, 1 video
            case 3005:
            case 3006:
                try {
                    LocalDateTime now = clock();
                    LocalDateTime set = cmd == 3005 ? LocalDateTime.of(LocalDate.parse(str), now.toLocalTime())
                            : LocalDateTime.of(now.toLocalDate(), LocalTime.parse(str));
                    clockOffset = Duration.between(LocalDateTime.now(), set);
                    if (cmd == 3005) date = str; else time = str;
                    return reply(cmd, 0, "");
                } catch (RuntimeException e) { return reply(cmd, FAIL, ""); }
            case 3010:
                if (par == null || par != 1 || !cardIn()) return reply(cmd, FAIL, "");
                format();
                return reply(cmd, 0, "");
            case 3011: recording = false; defaults(); return reply(cmd, 0, "");
            case 3012: return reply(cmd, 0, "<String>" + FIRMWARE + "</String>\n");
            case 3014: return settings();
            case 3015: return fileList();
            case 3024: return reply(cmd, 0, "<Value>" + (cardIn() ? 1 : 0) + "</Value>\n");
            default: return reply(cmd, UNKNOWN, "");
        }
    }

    String set(int cmd, Integer par, int max, IntConsumer to) {
        if (par == null || par < 0 || par > max) return reply(cmd, FAIL, "");
        to.accept(par);
        return reply(cmd, 0, "");
    }

    static String reply(int cmd, int status, String extra) {
        return HEAD + "<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status + "</Status>\n" + extra + "</Function>\n";
    }

    /** 3014: Cmd/Status pairs; the Status array's index 2 is resolution, 3 segment, 7 audio, 11 G-sensor. */
    String settings() {
        int[][] pairs = {
                {1002, 0}, {2001, recording ? 1 : 0}, {2002, resolution}, {2003, segment},
                {2004, 1 /* HDR */}, {2005, 6 /* EV 0 */}, {2006, 0 /* motion detection */}, {2007, audio},
                {2008, 1 /* date stamp */}, {2009, 0 /* parking monitor */}, {2010, 0 /* time-lapse */},
                {2011, gsensor}, {3001, mode}, {3007, 0 /* auto power off */}, {3008, 1 /* language */},
                {3009, 0 /* TV format */}, {3028, camera}};
        StringBuilder b = new StringBuilder(HEAD + "<Function>\n");
        for (int[] p : pairs) b.append("<Cmd>").append(p[0]).append("</Cmd>\n<Status>").append(p[1]).append("</Status>\n");
        return b.append("</Function>\n").toString();
    }

    /** 3015: every file of the card's folders, each folder sorted by name (oldest first for recorder names). */
    String fileList() {
        StringBuilder b = new StringBuilder(HEAD + "<LIST>\n");
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        for (String folder : FOLDERS) {
            File[] files = new File(card, folder).listFiles(File::isFile);
            if (files == null) continue;
            Arrays.sort(files);
            for (File file : files) {
                LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
                b.append("<ALLFile><File>\n<NAME>").append(esc(file.getName())).append("</NAME>\n")
                        .append("<FPATH>A:\\").append(folder.replace('/', '\\')).append('\\').append(esc(file.getName())).append("</FPATH>\n")
                        .append("<SIZE>").append(file.length()).append("</SIZE>\n")
                        .append("<TIME>").append(f.format(t)).append("</TIME>\n")
                        .append("<ATTR>").append(folder.endsWith("RO") ? 33 : 32).append("</ATTR>\n")
                        .append("</File>\n</ALLFile>\n");
            }
        }
        return b.append("</LIST>\n").toString();
    }

    Reply file(String path, Map<String, String> p) throws IOException {
        Path f = root.resolve(path.substring(1)).normalize();
        boolean ok = f.startsWith(root) && Files.isRegularFile(f);
        if (p.containsKey("del")) { // locked files (in an RO folder) stay
            boolean done = ok && !f.getParent().endsWith("RO") && Files.deleteIfExists(f);
            return Reply.xml(reply(4003, done ? 0 : FAIL, ""));
        }
        if (!ok) return Reply.of(404, "text/plain", "not found\n");
        if ("4001".equals(p.get("cmd"))) return new Reply(200, "image/jpeg", thumbnail(f), null);
        String name = f.getFileName().toString().toUpperCase(Locale.ROOT);
        return new Reply(200, name.endsWith(".JPG") ? "image/jpeg" : name.endsWith(".MOV") ? "video/quicktime"
                : name.endsWith(".MP4") ? "video/mp4" : "application/octet-stream", null, f);
    }

    boolean shoot() {
        File dir = new File(card, "CARDV/PHOTO");
        dir.mkdirs();
        String stamp = clock().format(DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss"));
        File out;
        synchronized (this) {
            do { out = new File(dir, String.format("%s_%03d.JPG", stamp, photoSeq++)); } while (out.exists());
        }
        try { Files.write(out.toPath(), jpeg(picture(320, 180, photoSeq * 37))); return true; }
        catch (IOException e) { return false; }
    }

    void format() {
        try (var walk = Files.walk(root)) {
            walk.filter(Files::isRegularFile).forEach(f -> f.toFile().delete());
        } catch (IOException e) { throw new UncheckedIOException(e); }
        for (String f : FOLDERS) new File(card, f).mkdirs();
    }

    LocalDateTime clock() { return LocalDateTime.now().plus(clockOffset); }

    // ---- pictures ----

    /** A small scene: sky and road in a hue taken from seed, a white bar that moves with it. */
    static BufferedImage picture(int w, int h, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((seed % 100) / 100f, 0.5f, 0.9f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, h * 2 / 3, w, h / 3);
        g.setColor(Color.WHITE);
        g.fillRect((seed * 7) % w, h * 5 / 6 - 2, w / 8, 4);
        g.dispose();
        return img;
    }

    byte[] thumbnail(Path f) throws IOException {
        BufferedImage src = f.toString().toUpperCase(Locale.ROOT).endsWith(".JPG") ? ImageIO.read(f.toFile()) : null;
        if (src == null) src = picture(160, 120, Math.abs(f.getFileName().toString().hashCode()));
        BufferedImage t = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, 160, 120, null);
        g.dispose();
        return jpeg(t);
    }

    static byte[] jpeg(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", b);
        return b.toByteArray();
    }

    // ---- port 8192: MJPEG ----

    void stream(Socket s) {
        try (s) {
            s.setSoTimeout(2000);
            skipRequestHead(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + BOUNDARY
                    + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            for (int frame = 0; running; frame++) {
                BufferedImage img = picture(160, 120, frame);
                if (recording) { Graphics2D g = img.createGraphics(); g.setColor(Color.RED); g.fillOval(148, 4, 8, 8); g.dispose(); }
                byte[] jpg = jpeg(img);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                out.write(jpg);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // client gone, or stop()
        } finally {
            connections.remove(s);
        }
    }

    static void skipRequestHead(InputStream in) {
        try { for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) { } }
        catch (IOException ignored) { } // no request within the timeout: stream anyway
    }

    // ---- port 3333: notices ----

    void noticeClient(Socket s) {
        try { s.setTcpNoDelay(true); } catch (SocketException ignored) { }
        clients.add(s);
        daemon(() -> { // the app never writes; EOF tells us it has gone
            try { while (s.getInputStream().read() >= 0) { } } catch (IOException ignored) { }
            if (clients.remove(s) | PARKED.remove(s)) closeQuietly(s);
        });
    }

    // ---- plumbing ----

    interface SocketTask { void run(Socket s); }

    void acceptLoop(ServerSocket server, SocketTask task) {
        while (running) {
            try { task.run(server.accept()); } catch (IOException e) { if (server.isClosed()) return; }
        }
    }

    static ServerSocket listen(InetAddress ip, int port) throws IOException {
        for (int tries = 0; ; tries++) { // a port just closed (here or by another process) may take a moment
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try { s.bind(new InetSocketAddress(ip, port), 50); return s; }
            catch (BindException e) { s.close(); if (tries >= 20) throw e; sleep(100); }
        }
    }

    static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query != null) for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    static String readLine(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r' && b.length() < 8192) b.append((char) c);
        return c < 0 && b.length() == 0 ? null : b.toString();
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static Thread daemonThread(Runnable r) { Thread t = new Thread(r, "dvr-standin"); t.setDaemon(true); return t; }

    static Thread daemon(Runnable r) { Thread t = daemonThread(r); t.start(); return t; }

    static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) { } }

    static void closeQuietly(Closeable c) { try { if (c != null) c.close(); } catch (IOException ignored) { } }
}
