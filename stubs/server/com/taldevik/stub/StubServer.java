/*
 * Stand-in for the app's web service (sign-in, register, script feeds, comments, user metadata and photo) and for
 * its typesetting service, for tests and local runs. Not the real service: an in-memory store behind the JDK's
 * HttpsServer on 127.0.0.1:443, with the self-signed key the build makes (target/test-classes/tls/server.p12).
 * The host names the app uses reach it through the JVM hosts file (-Djdk.net.hosts.file).
 */
package com.taldevik.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server, the accounts and sessions, and the public API that tests and the start command use.
 * Scripts and comments live in {@link Scripts}, the PDF maker in {@link Typesetter}.
 */
public final class StubServer {

    static final String COOKIE = "session";
    static final Map<String, Account> accounts = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();   // token -> email
    private static final SecureRandom random = new SecureRandom();
    private static StubServer running;

    private final HttpsServer server;

    static final class Account {
        final String email, password;
        String firstName = "", lastName = "", code;
        boolean verified, pro;
        byte[] photo;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }

        String displayName() {
            return (firstName + " " + lastName).trim();
        }
    }

    private static final String HOLDER = "com.taldevik.stub.StubServer.server";

    private StubServer(HttpsServer server) {
        this.server = server;
    }

    // ---- public API -------------------------------------------------------------------------------------------

    /**
     * Starts the server once; later calls return the running instance. Each Robolectric sandbox loads
     * its own copy of this class: the port's holder is kept JVM-wide, and a copy that finds another
     * copy's server there stops it and takes the port.
     */
    public static synchronized StubServer start() {
        Object holder = System.getProperties().get(HOLDER);
        if (running != null && holder == running.server) return running;
        if (holder instanceof HttpServer) ((HttpServer) holder).stop(0);
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::handle);
            s.start();
            System.getProperties().put(HOLDER, s);
            running = new StubServer(s);
            return running;
        } catch (Exception e) {
            throw new IllegalStateException("server stand-in could not start on 127.0.0.1:443", e);
        }
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        System.getProperties().remove(HOLDER);
        running = null;
    }

    /** Empties the store (accounts, sessions, scripts, comments) and restores the default page size. */
    public static synchronized void reset() {
        accounts.clear();
        sessions.clear();
        Scripts.reset();
    }

    public static synchronized void addAccount(String email, String password, boolean verified) {
        Account a = new Account(email, password);
        a.verified = verified;
        accounts.put(email, a);
    }

    public static synchronized void setName(String email, String firstName, String lastName) {
        Account a = account(email);
        a.firstName = firstName;
        a.lastName = lastName;
    }

    /** What the e-mail link would do. Also GET /stub/verify?email=... */
    public static synchronized void verify(String email) {
        account(email).verified = true;
    }

    /** A non-null code makes sign-in ask for it; null turns two-step sign-in off. Also GET /stub/2fa?email=...&code=... */
    public static synchronized void setTwoFactorCode(String email, String code) {
        account(email).code = code;
    }

    public static synchronized String twoFactorCode(String email) {
        return account(email).code;
    }

    public static synchronized void setPro(String email, boolean hasProFeatures) {
        account(email).pro = hasProFeatures;
    }

    /** JPEG or PNG bytes for the user photo; null for none. */
    public static synchronized void setPhoto(String email, byte[] photo) {
        account(email).photo = photo;
    }

    /** Ends every session of the account, so its cookie gets 401 from then on. */
    public static synchronized void endSessions(String email) {
        sessions.values().removeIf(email::equals);
    }

    /** Adds a script as if the owner had uploaded it; type is a short server type (screenplay, theatre...). */
    public static synchronized String addScript(String owner, String title, String type, String text) {
        return Scripts.create(owner, title, type, text).id;
    }

    public static synchronized void share(String id, String email, boolean readOnly) {
        Scripts.share(id, email, readOnly);
    }

    public static synchronized void addComment(String id, String author, String body) {
        Scripts.comment(Scripts.byId.get(id), author, body);
    }

    /** The id of the owner's live script with this title, or null. */
    public static synchronized String findScript(String owner, String title) {
        for (Scripts.Entry e : Scripts.byId.values())
            if (e.owner.equals(owner) && e.title.equals(title) && !e.deleted) return e.id;
        return null;
    }

    public static synchronized String scriptText(String id) {
        return Scripts.byId.get(id).text;
    }

    public static synchronized String scriptTitle(String id) {
        return Scripts.byId.get(id).title;
    }

    public static synchronized boolean isDeleted(String id) {
        return Scripts.byId.get(id).deleted;
    }

    public static synchronized void setPageSize(int size) {
        Scripts.pageSize = size;
    }

    /** Runs the stand-in on its own until killed. */
    public static void main(String[] args) {
        start();
        System.out.println("Server stand-in listening on https://127.0.0.1:443");
    }

    // ---- HTTP -------------------------------------------------------------------------------------------------

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = path != null ? new java.io.FileInputStream(path)
                : StubServer.class.getResourceAsStream("/tls/server.p12")) {
            if (in == null) throw new IOException("tls/server.p12 not on the class path: run mvn test-compile");
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** One request as the handlers see it. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, host;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        String user;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h != null ? h : "m.scriptserver.example";
            String q = ex.getRequestURI().getRawQuery();
            if (q != null)
                for (String pair : q.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), percentDecode(pair.substring(eq + 1)));
                }
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** The body decoded by the Content-Type charset, else by the given default. */
        String text(Charset fallback) {
            String ct = header("Content-Type");
            Charset cs = fallback;
            if (ct != null && ct.toLowerCase(Locale.ROOT).contains("charset=")) {
                String name = ct.substring(ct.toLowerCase(Locale.ROOT).indexOf("charset=") + 8).split(";")[0].trim();
                try {
                    cs = Charset.forName(name.replace("\"", ""));
                } catch (Exception ignored) {
                }
            }
            return new String(body, cs);
        }

        JSONObject json() {
            try {
                return new JSONObject(text(StandardCharsets.UTF_8));
            } catch (Exception e) {
                return null;
            }
        }

        String base() {
            return "https://" + host;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex);
            if (r.path.equals("/as/pdf")) {
                if (!r.method.equals("POST")) error(ex, 405, "POST only");
                else send(ex, 200, "application/pdf", Typesetter.pdf(r.text(StandardCharsets.ISO_8859_1)));
                return;
            }
            synchronized (StubServer.class) {
                route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "Server error");
        } finally {
            ex.close();
        }
    }

    private static void route(Req r) throws Exception {
        String p = r.path, m = r.method;
        if (p.startsWith("/stub/") && m.equals("GET")) {
            admin(r);
        } else if (p.equals("/auth/signin") && m.equals("POST")) {
            signIn(r);
        } else if (p.equals("/auth/register") && m.equals("POST")) {
            register(r);
        } else if ((r.user = sessionUser(r)) == null) {
            error(r.ex, 401, "Authorization required");
        } else if (p.equals("/feeds/metadata/default") && m.equals("GET")) {
            Account a = accounts.get(r.user);
            json(r.ex, 200, obj("displayName", a.displayName(), "account", obj("hasProFeatures", a.pro ? 1 : 0)));
        } else if (p.equals("/feeds/profiles/default/photo") && m.equals("GET")) {
            byte[] photo = accounts.get(r.user).photo;
            if (photo == null) error(r.ex, 404, "No photo");
            else send(r.ex, 200, photo.length > 1 && photo[0] == (byte) 0x89 ? "image/png" : "image/jpeg", photo);
        } else if (p.startsWith("/feeds/default/private/full")) {
            Scripts.handle(r);
        } else {
            error(r.ex, 404, "Not found");
        }
    }

    private static void admin(Req r) throws IOException {
        Account a = accounts.get(r.query.getOrDefault("email", ""));
        if (a == null) {
            send(r.ex, 404, "text/plain; charset=UTF-8", "no such account\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String answer;
        if (r.path.equals("/stub/verify")) {
            a.verified = true;
            answer = "verified " + a.email;
        } else if (r.path.equals("/stub/2fa")) {
            String code = r.query.get("code");
            if (code != null) a.code = code.isEmpty() ? null : code;
            answer = "two-factor code for " + a.email + ": " + (a.code == null ? "off" : a.code);
        } else {
            error(r.ex, 404, "Not found");
            return;
        }
        send(r.ex, 200, "text/plain; charset=UTF-8", (answer + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void signIn(Req r) throws IOException {
        JSONObject in = r.json();
        Account a = in == null ? null : accounts.get(in.optString("username"));
        if (a == null || !a.password.equals(in.optString("password"))) {
            error(r.ex, 401, "Incorrect email or password");
        } else if (!a.verified) {
            error(r.ex, 403, "Account not verified");
        } else if (a.code != null && !in.has("code")) {
            json(r.ex, 403, obj("success", "0", "error", "2 step verification required"));
        } else if (a.code != null && !a.code.equals(in.optString("code"))) {
            error(r.ex, 401, "Invalid code");
        } else {
            byte[] b = new byte[24];
            random.nextBytes(b);
            String token = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            sessions.put(token, a.email);
            String expires = DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US)
                    .format(ZonedDateTime.now(ZoneOffset.UTC).plusYears(1));
            r.ex.getResponseHeaders().set("Set-Cookie", COOKIE + "=" + token + "; Path=/; Expires=" + expires);
            json(r.ex, 200, obj("success", "1"));
        }
    }

    /** Live form {"email","password","firstName","lastName","subscribe"}, legacy form {"email","password"}. */
    private static void register(Req r) throws IOException {
        JSONObject in = r.json();
        String email = in == null ? "" : in.optString("email").trim();
        String password = in == null ? "" : in.optString("password");
        if (!email.contains("@") || password.isEmpty()) {
            error(r.ex, 400, "An email address and a password are required");
        } else if (accounts.containsKey(email)) {
            error(r.ex, 409, "An account with this email already exists");
        } else {
            Account a = new Account(email, password);
            a.firstName = in.optString("firstName");
            a.lastName = in.optString("lastName");
            accounts.put(email, a);
            // Verification is done by opening this printed link or by calling verify(), not
            // through a mail sent to the address.
            System.out.println("Server stand-in: to verify " + email + " open " + r.base() + "/stub/verify?email="
                    + java.net.URLEncoder.encode(email, "UTF-8"));
            json(r.ex, 200, obj("success", "1"));
        }
    }

    private static String sessionUser(Req r) {
        String cookies = r.header("Cookie");
        if (cookies == null) return null;
        for (String c : cookies.split("[;,]")) {
            String[] kv = c.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) {
                String user = sessions.get(kv[1].replace("\"", ""));
                if (user != null && accounts.containsKey(user)) return user;
            }
        }
        return null;
    }

    private static Account account(String email) {
        Account a = accounts.get(email);
        if (a == null) throw new IllegalArgumentException("no account " + email);
        return a;
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void json(HttpExchange ex, int status, JSONObject o) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange ex, int status, String message) throws IOException {
        json(ex, status, obj("error", message));
    }

    /** A JSON object of the given key/value pairs, in that order. */
    static JSONObject obj(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** Decodes %XX sequences as UTF-8 (as Uri.encode writes them); "+" and malformed sequences stay as they are. */
    static String percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) {
            int hi, lo;
            if (b[i] == '%' && i + 2 < b.length && (hi = Character.digit(b[i + 1], 16)) >= 0
                    && (lo = Character.digit(b[i + 2], 16)) >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(b[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
