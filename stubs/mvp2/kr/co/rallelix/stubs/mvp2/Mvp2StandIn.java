// Stand-in for the MVP2 web service (the outside server the app links to), used by the tests and the start only.
package kr.co.rallelix.stubs.mvp2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * HTTPS server on 127.0.0.1:443 answering the app's https://www.service.example/mvp2/... calls.
 * The build maps that host to 127.0.0.1 and makes the JVM trust the certificate; this only serves.
 */
public final class Mvp2StandIn {
    private static final String STARTED_MARKER = "mvp2.standin.started";
    private static final Mvp2Accounts ACCOUNTS = new Mvp2Accounts();
    private static HttpsServer server; // keeps the running server reachable

    private Mvp2StandIn() {}

    /** Starts the server once per JVM; the marker is a system property because class loaders differ. */
    public static synchronized void ensureStarted() {
        if (System.getProperty(STARTED_MARKER) != null) return;
        try {
            server = start();
        } catch (BindException e) {
            if (System.getProperty(STARTED_MARKER) != null) return; // another loader's copy won the race
            throw new IllegalStateException("MVP2 stand-in cannot bind 127.0.0.1:443", e);
        } catch (Exception e) {
            throw new IllegalStateException("MVP2 stand-in failed to start: " + e, e);
        }
        System.setProperty(STARTED_MARKER, "true");
    }

    private static HttpsServer start() throws Exception {
        String keyStorePath = System.getProperty("mvp2.keystore");
        if (keyStorePath == null || keyStorePath.isBlank()) throw new IllegalStateException("mvp2.keystore is not set");
        char[] password = System.getProperty("mvp2.keystore.password", "").toCharArray();
        // JDK providers by name: Robolectric may put Conscrypt or BouncyCastle first in the list.
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);

        // A literal address: the hosts file given to the JVM may not list "localhost".
        InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "mvp2-standin");
            thread.setDaemon(true);
            return thread;
        }));
        https.createContext("/", Mvp2StandIn::handle);
        // Started from a daemon thread so the dispatcher thread inherits daemon status
        // and never keeps the test JVM alive.
        Thread starter = new Thread(https::start, "mvp2-standin-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return https;
    }

    private static void handle(HttpExchange exchange) {
        try {
            try {
                // Read whole before any refusal: a body left unread stalls the next request on
                // the same connection.
                exchange.setAttribute("body", exchange.getRequestBody().readAllBytes());
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                if ("/mvp2/connect.php".equals(path)) {
                    connect(exchange, query.get("ticket"));
                } else {
                    String route = "/mvp2/api/index.php".equals(path) ? "action=" + query.get("action") : path;
                    JSONObject data = route(exchange, route);
                    send(exchange, 200, "application/json", new JSONObject().put("ok", true).put("data", data).toString());
                }
            } catch (Mvp2Accounts.Failure failure) {
                sendError(exchange, failure.status, failure.code, null);
            } catch (Exception e) {
                sendError(exchange, 500, "INTERNAL_ERROR", String.valueOf(e));
            }
        } catch (Exception e) {
            // The answer could not be sent (client gone or headers already out); nothing is left to do.
        } finally {
            exchange.close();
        }
    }

    /** Runs one API call and returns its "data" object; failures are thrown. */
    private static JSONObject route(HttpExchange exchange, String route) throws Exception {
        switch (route) {
            case "/mvp2/api/android-create-account.php":
            case "action=android/create-account":
                requireMethod(exchange, "POST");
                return ACCOUNTS.createAccount(body(exchange));
            case "/mvp2/api/android-restore-account.php":
                requireMethod(exchange, "POST");
                return ACCOUNTS.restore(body(exchange));
            case "/mvp2/api/android-remember-account.php":
                requireMethod(exchange, "POST");
                return ACCOUNTS.remember(account(exchange), body(exchange));
            case "action=devices/register":
                requireMethod(exchange, "POST");
                return ACCOUNTS.register(body(exchange));
            case "action=settings":
                // GET is the app's sync; POST is the web settings page's save.
                requireMethod(exchange, "GET", "POST");
                if ("GET".equals(exchange.getRequestMethod())) return ACCOUNTS.settings(account(exchange));
                return ACCOUNTS.saveSettings(account(exchange), body(exchange));
            case "action=events/batch":
                requireMethod(exchange, "POST");
                return ACCOUNTS.storeEvents(account(exchange), body(exchange));
            case "action=web-link/ticket":
                requireMethod(exchange, "POST");
                return ACCOUNTS.createTicket(account(exchange), body(exchange));
            default:
                throw new Mvp2Accounts.Failure(404, "NOT_FOUND");
        }
    }

    /** One-time web login: a valid ticket becomes a session cookie and a redirect into /mvp2. */
    private static void connect(HttpExchange exchange, String ticket) throws Exception {
        requireMethod(exchange, "GET");
        String[] pathAndSession;
        try {
            pathAndSession = ACCOUNTS.consumeTicket(ticket);
        } catch (Mvp2Accounts.Failure failure) {
            // A browser (the app's WebView) shows this, so it is a short page rather than JSON.
            String page = "<!doctype html><meta charset=\"utf-8\"><p>" + failure.getMessage() + "</p>";
            send(exchange, failure.status, "text/html", page);
            return;
        }
        exchange.getResponseHeaders().set("Location", "/mvp2" + pathAndSession[0]);
        exchange.getResponseHeaders().set("Set-Cookie",
                "MVP2SESSID=" + pathAndSession[1] + "; Path=/mvp2; Secure; HttpOnly; SameSite=Lax");
        exchange.sendResponseHeaders(302, -1);
    }

    private static void requireMethod(HttpExchange exchange, String... allowed) {
        for (String method : allowed) {
            if (method.equals(exchange.getRequestMethod())) return;
        }
        exchange.getResponseHeaders().set("Allow", String.join(", ", allowed));
        throw new Mvp2Accounts.Failure(405, "METHOD_NOT_ALLOWED");
    }

    private static String account(HttpExchange exchange) {
        return ACCOUNTS.accountFor(exchange.getRequestHeaders().getFirst("X-RalleLix-Token"));
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        String text = new String((byte[]) exchange.getAttribute("body"), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new Mvp2Accounts.Failure(400, "INVALID_JSON");
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.putIfAbsent(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void sendError(HttpExchange exchange, int status, String code, String details) throws Exception {
        JSONObject error = new JSONObject().put("message", Mvp2Accounts.message(code)).put("code", code);
        if (details != null) error.put("details", details);
        send(exchange, status, "application/json", new JSONObject().put("ok", false).put("error", error).toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
