/*
 * STAND-IN for the licence server, which can't be had here. It listens on loopback and speaks the
 * app's licence protocol (see LicenseManager): POST /api/activate and POST /api/verify with a JSON
 * body holding key, machine_id, device_name, app_version and token, answered with
 * {"ok":false,"status":...,"message":...}. It never grants a licence: a request without a key or
 * machine id is answered 400 MALFORMED, every other one is refused 403 REJECTED with its reason.
 *
 * Start: java stubs/licenseserver/LicenseServer.java [port]   (port 18787, the app's
 * license_server setting, by default)
 */
package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenseServer {
    public static final int DEFAULT_PORT = 18787;

    private LicenseServer() {}

    /** Starts the server on 127.0.0.1:port and returns it running. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/activate", ex -> answer(ex, "授权码无效或已停用"));
        server.createContext("/api/verify", ex -> answer(ex, "授权已被停用"));
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex, String reason) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String key = field(body, "key");
        int code;
        String json;
        if (!"POST".equals(ex.getRequestMethod()) || key.isEmpty() || field(body, "machine_id").isEmpty()) {
            code = 400;
            json = "{\"ok\":false,\"status\":\"MALFORMED\",\"message\":\"请求缺少授权码或设备标识\"}";
        } else {
            code = 403;
            json = "{\"ok\":false,\"status\":\"REJECTED\",\"message\":\"" + reason + "（" + key + "）\"}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** A string field of a flat JSON object, still escaped as in the request, or "" when absent. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("licence server stand-in listening on 127.0.0.1:" + port + " (refuses every licence)");
    }
}
