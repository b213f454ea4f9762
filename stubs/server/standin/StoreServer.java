// Stand-in for the store's server, written for this project (tests only; not shipped in the app).
// Serves the REST API (https://api.market-hub.example/api/), the file hosts (icons, screenshots,
// APKs) and the APK upload endpoint, all computed from a data folder (apps.json plus files) and
// in-memory state, on 127.0.0.1:80 (HTTP) and :443 (HTTPS). JDK only: the fork needs no jars.
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;

@SuppressWarnings("unchecked")
public final class StoreServer {
    private static final String FLAG = "standin.store.started", READY = "[stand-in] listening";
    private static final Charset UTF = Charset.forName("UTF-8"), ISO = Charset.forName("ISO-8859-1");

    /**
     * Forks a JVM running {@link #main} with dataDir, once per test JVM (the guard is a system
     * property because Robolectric loads this class again in each sandbox). Needs
     * -Dstandin.keystore=(PKCS12 file, password changeit); logs to server.log beside it.
     * Returns when 127.0.0.1:443 and :80 accept connections.
     */
    public static synchronized void ensureStarted(String dataDir) throws Exception {
        if (System.getProperty(FLAG) != null) return;
        String ks = System.getProperty("standin.keystore");
        if (ks == null) throw new IllegalStateException("system property standin.keystore is not set");
        File ksFile = new File(ks).getAbsoluteFile(), log = new File(ksFile.getParentFile(), "server.log");
        // class-path root of this class (Robolectric's sandbox class loader gives no CodeSource)
        String self = StoreServer.class.getName().replace('.', '/') + ".class";
        URL url = ClassLoader.getSystemResource(self);
        String file = new File((url != null ? url : StoreServer.class.getResource("/" + self)).toURI()).getPath();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dstandin.keystore=" + ksFile, "-Dstandin.watchParent=true",
                "-cp", file.substring(0, file.length() - self.length()),
                StoreServer.class.getName(), new File(dataDir).getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(log).start(); // never stdout: surefire's channel
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        for (long end = System.currentTimeMillis() + 30000;
             !(log.exists() && new String(Files.readAllBytes(log.toPath()), UTF).contains(READY)); Thread.sleep(100)) {
            if (!p.isAlive()) throw new IllegalStateException("stand-in server exited; see " + log);
            if (System.currentTimeMillis() > end) {
                p.destroy();
                throw new IllegalStateException("stand-in server did not come up; see " + log);
            }
        }
        for (int port : new int[] {443, 80}) new Socket("127.0.0.1", port).close();
        System.setProperty(FLAG, "true");
    }

    /** args[0] = data folder (apps.json, apps/(appId)/..., *.apk). */
    public static void main(String[] args) throws Exception {
        data = Paths.get(args[0]).toAbsolutePath().normalize();
        Map<String, Object> root = obj(parse(new String(Files.readAllBytes(data.resolve("apps.json")), UTF)));
        version = str(root, "version");
        for (Object a : list(root.get("apps"))) apps.add(obj(a));
        for (Object o : list(root.get("users"))) {
            Map<String, Object> u = obj(o);
            users.add(new User(str(u, "username"), str(u, "email"), str(u, "password"), str(u, "role"), str(u, "image"), str(u, "bio")));
        }
        if (Boolean.getBoolean("standin.watchParent")) { // stdin closes when the test JVM dies, even if killed
            Thread t = new Thread(() -> {
                try { while (System.in.read() >= 0) { } } catch (IOException ignored) { }
                System.exit(0);
            });
            t.setDaemon(true);
            t.start();
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            ks.load(in, "changeit".toCharArray());
        }
        // explicit SunJSSE/SunX509, whatever provider comes first
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        bind(80, null);
        bind(443, ssl);
        System.out.println(READY + " on 127.0.0.1:80 and :443, data " + data);
        Thread.currentThread().join();
    }

    private static void bind(int port, SSLContext ssl) throws Exception {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(250)) { // an old server may be closing
            try {
                InetSocketAddress at = new InetSocketAddress("127.0.0.1", port);
                HttpServer s = ssl == null ? HttpServer.create(at, 0) : HttpsServer.create(at, 0);
                if (ssl != null) ((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.createContext("/", StoreServer::handle);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    // ---- state: loaded from the data folder, then changed only in memory ----

    private static final class User {
        String username, email, password, role, image, bio;
        final Set<String> favs = new HashSet<>();
        User(String username, String email, String password, String role, String image, String bio) {
            this.username = username; this.email = email; this.password = password;
            this.role = role == null ? "user" : role; this.image = image == null ? "" : image; this.bio = bio == null ? "" : bio;
        }
    }

    private static Path data;
    private static String version;
    private static final List<Map<String, Object>> apps = new ArrayList<>(), requests = new ArrayList<>();
    private static final List<User> users = new ArrayList<>();
    private static final Map<String, User> tokens = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    // ---- HTTP ----

    private static void handle(HttpExchange ex) {
        String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int st = 500;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Res r;
            if (path.equals("/api/Upload_apk.php")) r = upload(ex, m, in);
            else if (!path.startsWith("/api/")) r = file(m, path);
            else try {
                r = route(m, path.substring(5).replaceAll("/+$", ""), query(ex.getRequestURI().getRawQuery()),
                        ex.getRequestHeaders().getFirst("Authorization"), new String(in, UTF));
            } catch (RuntimeException bad) {
                r = err(400, "malformed request: " + bad);
            }
            st = r.st();
            byte[] body = r.type() == null ? write(r.body()).getBytes(UTF) : (byte[]) r.body();
            ex.getResponseHeaders().set("Content-Type", r.type() == null ? "application/json; charset=utf-8" : r.type());
            if (m.equals("HEAD")) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(st, m.equals("HEAD") || body.length == 0 ? -1 : body.length);
            if (!m.equals("HEAD")) ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            try { ex.sendResponseHeaders(500, -1); } catch (IOException ignored) { } // unless already sent
        } finally {
            System.out.println("[stand-in] " + m + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + st);
            ex.close();
        }
    }

    private record Res(int st, Object body, String type) { } // body: JSON value, or bytes when type is set

    private static Res ok(Object body) { return new Res(200, body, null); }

    private static Res err(int st, String message) {
        return new Res(st, map("errors", map("message", message, "code", String.valueOf(st))), null);
    }

    /** GET /apps/(id)/(file) and /(name).apk from the data folder, on every host. */
    private static Res file(String m, String path) throws IOException {
        if (!m.equals("GET") && !m.equals("HEAD")) return err(405, "method not allowed");
        boolean ok = path.matches("/apps/[^/]+/[^/]+|/[^/]+\\.apk");
        for (String seg : path.split("/")) ok &= !seg.equals("..") && !seg.equals(".");
        Path f = data.resolve(path.substring(1)).normalize();
        if (!ok || !f.startsWith(data) || !Files.isRegularFile(f)) return new Res(404, ("not found: " + path).getBytes(UTF), "text/plain");
        String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
        return new Res(200, Files.readAllBytes(f), n.endsWith(".png") ? "image/png" : n.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
    }

    /** multipart/form-data with field "appid" and file part "apk", kept as (data)/uploads/(appid).apk */
    private static Res upload(HttpExchange ex, String m, byte[] in) throws IOException {
        if (!m.equals("POST")) return err(405, "method not allowed");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) return err(400, "multipart/form-data expected");
        String appId = null;
        byte[] apk = null;
        for (String part : new String(in, ISO).split(Pattern.quote("--" + b.group(1)))) { // ISO: byte-exact
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            byte[] body = part.substring(h + 4, Math.max(h + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0))).getBytes(ISO);
            if (n.group(1).equals("appid")) appId = new String(body, UTF).trim();
            if (n.group(1).equals("apk")) apk = body;
        }
        if (appId == null || appId.isEmpty() || apk == null) return err(400, "parts appid and apk are required");
        if (!appId.matches("[\\w-][\\w.-]*")) return err(400, "bad appid");
        Files.write(Files.createDirectories(data.resolve("uploads")).resolve(appId + ".apk"), apk);
        return ok(map("status", "ok"));
    }

    // ---- REST API, under /api/ ----

    private static synchronized Res route(String m, String p, Map<String, String> q, String auth, String body) {
        Map<String, Object> in = body.isBlank() ? new HashMap<>() : obj(parse(body)), u = obj(in.get("user"));
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (get && p.equals("version")) return ok(map("version", version));
        if (post && p.equals("users/login")) {
            User x = byEmail(str(u, "email"));
            if (x == null || !x.password.equals(str(u, "password"))) return err(401, "email or password is invalid");
            return ok(userBody(x, newToken(x)));
        }
        if (post && p.equals("users")) {
            String name = str(u, "username"), email = str(u, "email"), pw = str(u, "password");
            Map<String, Object> e = taken(null, name, email);
            for (String k : new String[] {"username", "email", "password"}) if (blank(str(u, k))) e.put(k, "can't be blank");
            if (!e.isEmpty()) return new Res(422, map("errors", e), null);
            User x = new User(name, email, pw, "user", null, null);
            users.add(x);
            return ok(userBody(x, newToken(x)));
        }
        if (post && p.equals("users/password_reset")) {
            if (byEmail(str(in, "email")) == null) return err(404, "no user with that email");
            return ok(map("email", str(in, "email")));
        }
        String token = auth == null ? null : auth.replaceFirst("^(Token|Bearer)\\s+", "").trim();
        User me = token == null ? null : tokens.get(token);
        if (me == null) return err(401, "missing or invalid token");
        if (get && p.equals("user")) return ok(userBody(me, token));
        if (m.equals("PUT") && p.equals("user")) { // blank fields leave a value as it is
            Map<String, Object> e = taken(me, str(u, "username"), str(u, "email"));
            if (!e.isEmpty()) return new Res(422, map("errors", e), null);
            if (!blank(str(u, "username"))) me.username = str(u, "username");
            if (!blank(str(u, "email"))) me.email = str(u, "email");
            if (!blank(str(u, "password"))) me.password = str(u, "password");
            if (!blank(str(u, "image"))) me.image = str(u, "image");
            if (str(u, "bio") != null) me.bio = str(u, "bio");
            return ok(userBody(me, newToken(me)));
        }
        if (get && p.equals("tags")) {
            Set<Object> tags = new LinkedHashSet<>();
            for (Map<String, Object> a : apps) tags.addAll(list(a.get("tagList")));
            return ok(map("tags", tags));
        }
        if (get && p.matches("apps(/top_rated|/top_downloads|/search)?")) {
            String tag = q.get("tag"), text = p.endsWith("search") && q.get("text") != null ? q.get("text") : "";
            boolean anyTag = blank(tag) || tag.equals("undefined");
            List<Map<String, Object>> hits = apps.stream()
                    .filter(a -> anyTag || list(a.get("tagList")).contains(tag))
                    .filter(a -> (a.get("title") + "\n" + a.get("summary")).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
            if (p.endsWith("top_rated")) hits.sort(Comparator.comparingDouble(a -> -num(a.get("score"))));
            if (p.endsWith("top_downloads")) hits.sort(Comparator.comparingDouble(a -> -num(a.get("installs"))));
            int off = Math.min(Math.max(intParam(q, "offset", 0), 0), hits.size());
            int end = Math.min(hits.size(), off + Math.max(intParam(q, "limit", hits.size()), 0));
            List<Object> page = new ArrayList<>();
            for (Map<String, Object> a : hits.subList(off, end)) page.add(view(a, me, false));
            return ok(map("apps", page, "appsCount", hits.size()));
        }
        String[] s = p.split("/");
        if (s.length >= 2 && s.length <= 3 && s[0].equals("apps")) {
            Map<String, Object> a = apps.stream().filter(x -> s[1].equals(x.get("appId"))).findFirst().orElse(null);
            if (a == null) return err(404, "app not found: " + s[1]);
            if (get && s.length == 2) return ok(map("app", view(a, me, true)));
            if (s.length == 3 && s[2].equals("favorite") && (post || m.equals("DELETE"))) {
                if (post) me.favs.add(s[1]); else me.favs.remove(s[1]);
                return ok(map("app", view(a, me, false)));
            }
        }
        if (post && p.equals("requests")) {
            if (blank(str(in, "appName"))) return err(422, "appName can't be blank");
            requests.add(map("by", me.username, "email", str(in, "email"), "appName", str(in, "appName"), "description", str(in, "description")));
            return ok(map("user", map("apps", new ArrayList<>(), "appsCount", requests.size())));
        }
        return err(404, "no endpoint " + m + " /api/" + p);
    }

    private static User byEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(String.valueOf(email))) return u;
        return null;
    }

    /** "has already been taken" under username and/or email, for values another user holds */
    private static Map<String, Object> taken(User me, String name, String email) {
        Map<String, Object> e = new LinkedHashMap<>();
        for (User u : users) {
            if (u != me && !blank(name) && u.username.equalsIgnoreCase(name)) e.put("username", "has already been taken");
            if (u != me && !blank(email) && u.email.equalsIgnoreCase(email)) e.put("email", "has already been taken");
        }
        return e;
    }

    private static String newToken(User u) {
        String t = String.format("%032x", new java.math.BigInteger(128, random));
        tokens.put(t, u);
        return t;
    }

    private static Map<String, Object> userBody(User u, String token) {
        return map("user", map("username", u.username, "role", u.role, "email", u.email, "token", token, "image", u.image, "bio", u.bio));
    }

    /** an app as the calling user sees it; details=true gives files as [{"title": name}] */
    private static Map<String, Object> view(Map<String, Object> a, User me, boolean details) {
        Map<String, Object> v = new LinkedHashMap<>(a);
        String id = String.valueOf(a.get("appId"));
        long count = (long) num(a.get("favoritesCount"));
        for (User u : users) if (u.favs.contains(id)) count++;
        v.put("favorited", me.favs.contains(id));
        v.put("favoritesCount", count);
        if (details) v.put("files", list(a.get("files")).stream().map(f -> map("title", f)).collect(Collectors.toList()));
        return v;
    }

    // ---- helpers and a minimal JSON reader/writer (Map, List, String, Long, Double, Boolean, null) ----

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], UTF), p.length < 2 ? "" : URLDecoder.decode(p[1], UTF));
        }
        return q;
    }

    private static int intParam(Map<String, String> q, String k, int dflt) {
        try { return Integer.parseInt(q.get(k).trim()); } catch (RuntimeException e) { return dflt; }
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    /** a number, or the digits of a string such as "1,000+" */
    private static double num(Object o) {
        String d = String.valueOf(o).replaceAll("\\D", "");
        return o instanceof Number ? ((Number) o).doubleValue() : d.isEmpty() ? 0 : Double.parseDouble(d);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new HashMap<>(); }

    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    private static String str(Map<String, Object> m, String k) { return m.get(k) == null ? null : String.valueOf(m.get(k)); }

    static Object parse(String s) {
        int[] at = {0};
        Object v = value(s, at);
        if (skip(s, at) != 0) throw new IllegalArgumentException("text after JSON value");
        return v;
    }

    private static char skip(String s, int[] at) { // skips blanks; returns the next char, or 0 at the end
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        return at[0] < s.length() ? s.charAt(at[0]) : 0;
    }

    private static Object value(String s, int[] at) {
        char c = skip(s, at);
        if (c == '{' || c == '[') {
            char close = c == '{' ? '}' : ']';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            at[0]++;
            if (skip(s, at) == close) { at[0]++; return c == '{' ? m : l; }
            for (char n = ','; n == ','; at[0]++) {
                if (c == '{') {
                    Object k = value(s, at);
                    if (!(k instanceof String) || skip(s, at) != ':') throw new IllegalArgumentException("bad member at " + at[0]);
                    at[0]++;
                    m.put((String) k, value(s, at));
                } else l.add(value(s, at));
                n = skip(s, at);
                if (n == close) { at[0]++; return c == '{' ? m : l; }
            }
            throw new IllegalArgumentException("expected , or " + close + " at " + (at[0] - 1));
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; (c = s.charAt(at[0]++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(at[0]++);
                if (c == 'u') { c = (char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16); at[0] += 4; }
                else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
            return b.toString();
        }
        for (String w : new String[] {"true", "false", "null"}) {
            if (s.startsWith(w, at[0])) { at[0] += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
        }
        Matcher n = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?").matcher(s).region(at[0], s.length());
        if (!n.lookingAt()) throw new IllegalArgumentException("bad JSON at " + at[0]);
        at[0] = n.end();
        return n.group(1) == null && n.group(2) == null && n.group().length() < 19 ? (Object) Long.valueOf(n.group()) : (Object) Double.valueOf(n.group());
    }

    static String write(Object o) {
        if (o instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) j.add(write(String.valueOf(e.getKey())) + ":" + write(e.getValue()));
            return j.toString();
        }
        if (o instanceof Collection) return ((Collection<?>) o).stream().map(StoreServer::write).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String)) return String.valueOf(o); // null, Boolean, Number
        StringBuilder b = new StringBuilder("\"");
        for (char c : ((String) o).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
