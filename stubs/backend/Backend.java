// Stand-in for the game's backend (its server and sign-in service, which can't be reached here).
// It listens on loopback, points this JVM's http proxy (http.proxyHost, http.proxyPort) at itself so that
// the app's requests to Constant's URLs arrive here, and serves the login and device registration paths.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Backend {
    private final HttpServer server;
    private final Map<String, String> accounts;
    private final boolean maintenance;
    /** Each registration received, in order. */
    public final BlockingQueue<JSONObject> registrations = new LinkedBlockingQueue<>();

    /** accounts: username to password. */
    public Backend(Map<String, String> accounts, boolean maintenance) throws IOException {
        this.accounts = accounts;
        this.maintenance = maintenance;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/external/loginmm.php", exchange -> reply(exchange, login(read(exchange))));
        server.createContext("/external/device.php", exchange -> {
            JSONObject registration = read(exchange);
            System.out.println("backend: registration " + registration);
            registrations.add(registration);
            reply(exchange, "success");
        });
        server.start();
        System.setProperty("http.proxyHost", server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }

    private String login(JSONObject request) {
        String username = decode(request.optString("usid"));
        System.out.println("backend: login of " + username + " from package " + decode(request.optString("package"))
                + ", device " + decode(request.optString("devid")));
        if (maintenance) {
            return "3";
        }
        if (!decode(request.optString("paid")).equals(accounts.get(username))) {
            return "0";
        }
        return "http://app.backend.example/play/" + username;
    }

    private static String decode(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    private static JSONObject read(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
