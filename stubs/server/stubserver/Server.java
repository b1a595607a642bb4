/*
 * Stand-in for the series-tracking site and its JSON API (written from the app's callers, not from the real
 * service), plus the feedback and crash-report addresses. One JDK HttpServer on 127.0.0.1 serves the site's paths
 * as they are and the API under /api/v1/. This file: HTTP, routing, cookies and the site login session, the
 * feedback posts, the ACRA crash reports and the blank posters.
 *   java -cp target/stubserver stubserver.Server 8080 [data-file]     (data file: stubs/server/shows.txt)
 * Tests: Server.start(0, null), then point the settings site_uri / api_uri at siteUri() / apiUri().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class Server {
    /** What a handler got: method, path (no trailing slash), query and form fields, cookies, body, site user. */
    static class Req {
        String method, path, body;
        Map<String, String> params = new HashMap<>(), cookies = new HashMap<>();
        com.sun.net.httpserver.Headers headers;
        Store.User user;             // by the auth cookie
        String auth;

        String p(String name) { return params.getOrDefault(name, ""); }
    }

    /** What a handler answers. */
    static class Res {
        int code = 200;
        String type = "text/html; charset=utf-8";
        byte[] body = new byte[0];
        List<String> cookies = new ArrayList<>();
        String location;

        static Res html(String s) { return text(200, "text/html; charset=utf-8", s); }

        static Res text(int code, String type, String s) {
            Res r = new Res();
            r.code = code; r.type = type; r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Res redirect(String location) {
            Res r = new Res();
            r.code = 302; r.location = location;
            return r;
        }
    }

    private final HttpServer http;
    private final Store store;
    private final SitePages site;
    private final Api api;
    private final List<Map<String, String>> feedback = new ArrayList<>();
    private final List<Map<String, String>> crashReports = new ArrayList<>();
    private static final byte[] POSTER = png(82, 120);

    private Server(int port, Store store) throws IOException {
        this.store = store;
        this.site = new SitePages(store);
        this.api = new Api(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** port 0: any free port; dataFile null: stubs/server/shows.txt (relative to the working directory). */
    public static Server start(int port, String dataFile) {
        try {
            Server s = new Server(port, Store.load(Path.of(dataFile != null ? dataFile : "stubs/server/shows.txt")));
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        Server s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("site: " + s.siteUri() + "   API: " + s.apiUri());
    }

    public int port() { return http.getAddress().getPort(); }

    public String siteUri() { return "http://127.0.0.1:" + port(); }

    public String apiUri() { return siteUri() + "/api/v1"; }

    public void stop() { http.stop(0); }

    public Store store() { return store; }

    public synchronized Store.User addUser(String login, String email, String password) {
        return store.addUser(login, email, password);
    }

    public synchronized Store.User user(String login) { return store.user(login); }

    /** The feedback posts that arrived (fields app, msg, email, v). */
    public synchronized List<Map<String, String>> feedback() { return new ArrayList<>(feedback); }

    /** The crash reports that arrived (ACRA's fields, plus "source" from the query). */
    public synchronized List<Map<String, String>> crashReports() { return new ArrayList<>(crashReports); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
            r.headers = ex.getRequestHeaders();
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parseForm(ex.getRequestURI().getRawQuery(), r.params);
            String type = r.headers.getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded") && !r.body.startsWith("{"))
                parseForm(r.body, r.params);                // jsoup labels the API's JSON bodies as a form too
            for (String h : r.headers.getOrDefault("Cookie", List.of()))
                for (String c : h.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2) r.cookies.put(kv[0], kv[1]);
                }
            Res res;
            synchronized (this) {
                r.auth = r.cookies.get("auth");
                r.user = r.auth == null ? null : store.sessions.get(r.auth);
                res = route(r);
            }
            if (res.location != null) ex.getResponseHeaders().add("Location", res.location);
            for (String c : res.cookies) ex.getResponseHeaders().add("Set-Cookie", c + "; path=/");
            if (res.body.length > 0 || res.code == 200)    // an empty page too: jsoup refuses an answer without a type
                ex.getResponseHeaders().add("Content-Type", res.type);
            ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
            if (res.body.length > 0) ex.getResponseBody().write(res.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Res route(Req r) {
        if (r.path.startsWith("/api/v1/")) return api.handle(r, r.path.substring(7));
        if (r.path.startsWith("/posters/")) return poster();
        if (r.path.equals("/reports/feedback.php") && r.method.equals("POST")) {
            feedback.add(r.params);
            System.out.println("[feedback] " + r.params);
            return Res.text(r.p("msg").isEmpty() ? 400 : 200, "text/plain; charset=utf-8", r.p("msg").isEmpty() ? "error" : "ok");
        }
        if (r.path.equals("/crash_reporter/crash_report.php") && r.method.equals("POST")) {
            crashReports.add(r.params);
            String trace = r.p("STACK_TRACE");
            System.out.println("[crash report] source=" + r.p("source") + " " + trace.split("\n", 2)[0]);
            return Res.text(200, "text/plain; charset=utf-8", "ok");
        }
        if (r.path.equals("/ru/login") && r.method.equals("POST")) return login(r);
        return site.handle(r);
    }

    /** The site's login form: a 302 that carries the session cookies, or the form again. */
    private Res login(Req r) {
        Store.User u = store.user(r.p("username"));
        if (u == null || !u.password.equals(r.p("password")))
            return Res.html(site.page(null, "Вход", "<p class=\"error\">Неверный логин или пароль</p>"));
        String[] c = store.newSession(u);
        Res res = Res.redirect("/");
        res.cookies.add("auth=" + c[0]);
        res.cookies.add("ajax_token=" + c[1]);
        res.cookies.add("kvotheWebSession=" + c[2]);
        return res;
    }

    private Res poster() {
        Res r = new Res();
        r.type = "image/png";
        r.body = POSTER;
        return r;
    }

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            into.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A blank grey PNG, written by hand (no AWT needed). */
    private static byte[] png(int w, int h) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + w * 3];
                Arrays.fill(row, (byte) 0xC8);
                row[0] = 0;                                 // filter: none
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
