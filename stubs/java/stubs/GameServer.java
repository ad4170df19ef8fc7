// Stands in for the game server: checkVersion.php, downloaderror.php, buriedpoint.php, the game zip (appresUrl) and the CDN (cdn_url).
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves one game folder to the launcher. It is reached as the JVM's HTTP proxy (http.proxyHost /
 * http.proxyPort), so the request line carries the absolute URL and any host name works; the zip
 * and CDN addresses it answers use the scheme and host the request came for. As the HTTPS proxy
 * (https.proxyHost / https.proxyPort) it takes CONNECT and speaks TLS itself, with a certificate for
 * HOSTS made by the JDK's keytool, which start() has this JVM's HTTPS trust. Paths:
 * .../checkVersion.php, .../downloaderror.php, .../buriedpoint.php, /res/<zip>, /cdn/game<ver>/...
 */
public class GameServer {

    private static final Pattern RES = Pattern.compile("(.+)\\.([0-9a-f]{6,})\\.([^.]+)");
    private static final Pattern JS = Pattern.compile("(.+)_([0-9a-f]{6,})\\.([^.]+)");
    private static final Pattern VERSION = Pattern.compile("\"version\"\\s*:\\s*\"([^\"]*)\"");
    /** The host names that the stand-in's certificate is for. */
    private static final String HOSTS = "dns:api.lobby.example";
    private static SSLContext tls;

    private volatile File gameDir;
    private final int update;
    private final int hotUpdate;
    private volatile byte[] zipBytes;
    private volatile int failStatus;
    private volatile int versionFailStatus;
    private volatile CountDownLatch hold;
    private final List<String> errors = Collections.synchronizedList(new ArrayList<>());
    private final List<String> points = Collections.synchronizedList(new ArrayList<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> secure = Collections.synchronizedList(new ArrayList<>());
    private ServerSocket server;

    /** Serves gameDir; update and hotUpdate are the "update" and "hot_update" flags of the version check. */
    public GameServer(File gameDir, int update, int hotUpdate) {
        this.gameDir = gameDir;
        this.update = update;
        this.hotUpdate = hotUpdate;
    }

    /** Listens on a free loopback port and returns it. */
    public int start() throws Exception {
        tls();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> handle(s, "http")).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    /** Serves another game folder from now on (e.g. a newer version for a hot update). */
    public void setGameDir(File dir) {
        gameDir = dir;
    }

    /** Serves these bytes instead of the built zip (null: the built zip again). */
    public void setZipBytes(byte[] bytes) {
        zipBytes = bytes;
    }

    /** Answers the zip and the CDN files (not des.json) with this HTTP status instead (0: serve them). */
    public void setDownloadFailStatus(int status) {
        failStatus = status;
    }

    /** Answers checkVersion.php with this HTTP status instead (0: answer it). */
    public void setVersionFailStatus(int status) {
        versionFailStatus = status;
    }

    /** Sends the first half of the zip or a CDN file (not des.json), then waits for this latch before the rest (null: no wait). */
    public void setHold(CountDownLatch hold) {
        this.hold = hold;
    }

    /** The req values of the error reports received so far. */
    public List<String> errors() {
        return new ArrayList<>(errors);
    }

    /** The req values of the buried points received so far. */
    public List<String> points() {
        return new ArrayList<>(points);
    }

    /** The paths (without query) of all requests received so far. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The paths (without query) of the requests received over TLS so far. */
    public List<String> secure() {
        return new ArrayList<>(secure);
    }

    /**
     * Makes the certificate with keytool once, and has this JVM's HTTPS trust it, as a device trusts
     * the game server's certificate.
     */
    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File store = File.createTempFile("gameserver", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "game", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=game server",
                    "-ext", "SAN=" + HOSTS, "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "stand-in")
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "stand-in".toCharArray());
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            km.init(keys, "stand-in".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            tm.init(keys);
            tls = SSLContext.getInstance("TLS", "SunJSSE");
            tls.init(km.getKeyManagers(), null, null);
            SSLContext client = SSLContext.getInstance("TLS", "SunJSSE");
            client.init(null, tm.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        }
        return tls;
    }

    /** Answers one request; a CONNECT gets TLS on the same socket and its request answered within. */
    private void handle(Socket socket, String scheme) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            String host = "", range = null;
            for (String h; !(h = readLine(in)).isEmpty(); ) {
                String name = h.substring(0, Math.max(0, h.indexOf(':'))).trim().toLowerCase();
                String value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equals("host")) host = value;
                if (name.equals("range")) range = value;
            }
            String method = line.substring(0, line.indexOf(' '));
            if (method.equals("CONNECT")) {
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                SSLSocket inner = (SSLSocket) tls().getSocketFactory().createSocket(s, null, s.getPort(), false);
                inner.setUseClientMode(false);
                handle(inner, "https");
                return;
            }
            String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(" HTTP/"));
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                host = target.substring(7, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            requests.add(path);
            if (scheme.equals("https")) secure.add(path);
            answer(s.getOutputStream(), method, scheme + "://" + host, path, query, range);
        } catch (Exception e) {
            // the client went away
        }
    }

    private void answer(OutputStream out, String method, String origin, String path, String query, String range) throws Exception {
        File dir = gameDir;
        String version = version(dir);
        String cdn = "/cdn/game" + version.replace(".", "") + "/";
        if (path.endsWith("/checkVersion.php") && versionFailStatus != 0) {
            send(out, method, versionFailStatus, "error".getBytes(StandardCharsets.UTF_8), null, null);
        } else if (path.endsWith("/checkVersion.php")) {
            String zipname = "game" + version.replace(".", "") + ".zip";
            String json = "{\"data\":{\"version\":" + q(version) + ",\"appresUrl\":" + q(origin + "/res/" + zipname)
                    + ",\"zipname\":" + q(zipname) + ",\"cdn_url\":" + q(origin + "/cdn/")
                    + ",\"update\":" + update + ",\"hot_update\":" + hotUpdate + "}}";
            send(out, method, 200, json.getBytes(StandardCharsets.UTF_8), null, null);
        } else if (path.endsWith("/downloaderror.php") || path.endsWith("/buriedpoint.php")) {
            boolean error = path.endsWith("/downloaderror.php");
            String req = req(query);
            (error ? errors : points).add(req);
            System.out.println("[GameServer] " + (error ? "error report: " : "buried point: ") + req);
            send(out, method, 200, "{}".getBytes(StandardCharsets.UTF_8), null, null);
        } else if (path.equals(cdn + "des.json")) {
            send(out, method, 200, des(dir).getBytes(StandardCharsets.UTF_8), null, null);
        } else if (path.startsWith("/res/") || path.startsWith(cdn)) {
            File f = new File(dir, path.substring(path.startsWith(cdn) ? cdn.length() : 0));
            if (failStatus != 0) {
                send(out, method, failStatus, "error".getBytes(StandardCharsets.UTF_8), null, null);
            } else if (path.startsWith("/res/")) {
                send(out, method, 200, zipBytes != null ? zipBytes : zip(dir), range, hold);
            } else if (f.isFile() && f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                send(out, method, 200, Files.readAllBytes(f.toPath()), range, hold);
            } else {
                send(out, method, 404, "not found".getBytes(StandardCharsets.UTF_8), null, null);
            }
        } else {
            send(out, method, 404, "not found".getBytes(StandardCharsets.UTF_8), null, null);
        }
    }

    /**
     * Writes the answer; a "bytes=N-" or "bytes=N-M" range gets 206 with that part. With hold, the body's first half
     * goes out and the rest once hold is counted down.
     */
    private static void send(OutputStream out, String method, int status, byte[] body, String range, CountDownLatch hold) throws Exception {
        int from = 0, to = body.length - 1;
        String extra = "";
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            from = Integer.parseInt(r[0].trim());
            if (!r[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(r[1].trim()));
            status = from < body.length ? 206 : 416;
            extra = status == 206 ? "Content-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n"
                    : "Content-Range: bytes */" + body.length + "\r\n";
            if (status == 416) to = from - 1;
        }
        String head = "HTTP/1.1 " + status + (status < 300 ? " OK" : " Error") + "\r\nContent-Length: " + (to - from + 1)
                + "\r\n" + extra + "Accept-Ranges: bytes\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!method.equals("HEAD")) {
            int half = hold == null ? 0 : (to - from + 1) / 2;
            out.write(body, from, half);
            out.flush();
            if (hold != null) hold.await();
            out.write(body, from + half, to - from + 1 - half);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) throw new IOException("closed");
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** The req value: from "req=" to the last "&demo=" (or the next "&"), percent escapes and "+" (a space) decoded. */
    private static String req(String query) {
        int from = query.indexOf("req=") + 4;
        int to = query.lastIndexOf("&demo=");
        if (to < from) to = query.indexOf('&', from);
        String raw = query.substring(from, to < 0 ? query.length() : to);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%' && i + 2 < bytes.length && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0) {
                b.write(Character.digit(bytes[i + 1], 16) * 16 + Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                b.write(bytes[i] == '+' ? ' ' : bytes[i]);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    private static String version(File dir) throws IOException {
        Matcher m = VERSION.matcher(new String(Files.readAllBytes(new File(dir, "version.json").toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : "";
    }

    /** The folder's files as paths from its root ("/" separated), sorted, with des.json always among them. */
    private static TreeSet<String> files(File dir, String prefix, TreeSet<String> set) {
        File[] list = dir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isDirectory()) files(f, prefix + f.getName() + "/", set);
                else set.add(prefix + f.getName());
            }
        }
        set.add("des.json");
        return set;
    }

    /** des.json as CompressUpdate reads it: hashed files in "resource" / "js" with md5Code, the rest in "json". */
    private static String des(File dir) throws Exception {
        List<String> res = new ArrayList<>(), js = new ArrayList<>(), json = new ArrayList<>();
        for (String rel : files(dir, "", new TreeSet<>())) {
            String path = rel.substring(0, rel.lastIndexOf('/') + 1);
            String name = rel.substring(rel.lastIndexOf('/') + 1);
            Matcher m = (rel.startsWith("resource/") ? RES : JS).matcher(name);
            if ((rel.startsWith("resource/") || rel.startsWith("js/")) && m.matches()) {
                byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(dir, rel).toPath()));
                StringBuilder hex = new StringBuilder();
                for (byte x : md5) hex.append(String.format("%02x", x));
                (rel.startsWith("resource/") ? res : js).add("{\"path\":" + q(path) + ",\"name\":" + q(m.group(1)) + ",\"name1\":"
                        + q(m.group(2)) + ",\"name2\":" + q(m.group(3)) + ",\"md5Code\":" + q(hex.toString()) + "}");
            } else {
                json.add("{\"path\":" + q(path) + ",\"name\":" + q(name) + "}");
            }
        }
        return "{\"resource\":[" + String.join(",", res) + "],\"js\":[" + String.join(",", js) + "],\"json\":["
                + String.join(",", json) + "]}";
    }

    /** The folder zipped, files at the zip's root, with the built des.json. */
    private static byte[] zip(File dir) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(b)) {
            for (String rel : files(dir, "", new TreeSet<>())) {
                ZipEntry e = new ZipEntry(rel);
                e.setTime(0); // the same bytes each time, so a download can resume
                zip.putNextEntry(e);
                zip.write(rel.equals("des.json") ? des(dir).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(new File(dir, rel).toPath()));
                zip.closeEntry();
            }
        }
        return b.toByteArray();
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
