// Stand-in for the maker's server that CalibrationClient posts to.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A small HTTP server on 127.0.0.1. The app posts its request JSON URL-encoded as the whole body
 * (ViewUtils.postRequest); the answer is one line of JSON worked out from the request's "ask":
 * the licence requests are always refused, etalon sets and the supported-phone list are looked up
 * in stubs/data, and what senddata and share carry is kept. Run on its own with
 * {@code StubServer <port>} (see the README).
 */
public class StubServer {

    /** Every request received, in order, as parsed JSON. */
    public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());
    /** What senddata and share carried; a share's id is its place in this list, counted from 1. */
    public final List<Object> stored = Collections.synchronizedList(new ArrayList<>());

    private HttpServer http;

    /** Starts serving on 127.0.0.1; port 0 takes any free port. Returns the bound port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] reply = oneLine(answer(URLDecoder.decode(body, "UTF-8"))).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The reply to one decoded request body. */
    JSONObject answer(String body) {
        try {
            JSONObject request = new JSONObject(body);
            received.add(request);
            String ask = request.optString("ask");
            JSONObject reply = new JSONObject();
            switch (ask) {
                case "checklicense":
                case "activatelicense":
                    reply.put(ask, section("this licence server stand-in confirms no licence (code "
                            + request.optString("licensecode") + ")"));
                    break;
                case "ping":
                    reply.put("ping_data", ping());
                    break;
                case "getetalonsbyqrcode":
                    reply.put(ask, etalons(request.optString("etalonsqrcode")));
                    break;
                case "supported_full_list":
                    reply.put("suported_data", section("").put("FLOSD", data("supported.json")));
                    break;
                case "senddata":
                    stored.add(request.opt("senddata"));
                    reply.put(ask, section(""));
                    break;
                case "share":
                    stored.add(request.opt("share_data"));
                    reply.put(ask, section("").put("id", stored.size()));
                    break;
                case "calibr_data":
                    reply.put("calibration_data", CalibrationTable.compute(request));
                    break;
                default:
                    reply.put("error", "unknown ask: " + ask);
            }
            return reply;
        } catch (JSONException | IOException e) {
            return new JSONObject(Collections.singletonMap("error", "bad request: " + e.getMessage()));
        }
    }

    static JSONObject section(String error) throws JSONException {
        return new JSONObject().put("error", error);
    }

    /** ping: ok, with the tones a calibration plays (ping_data.fl, flk) from stubs/data/tones.json. */
    static JSONObject ping() throws JSONException, IOException {
        JSONObject tones = data("tones.json");
        return section("").put("fl", tones.get("fl")).put("flk", tones.get("flk"));
    }

    /**
     * The set of one code from stubs/data/etalons.json ({code: {number: micron}}): e_numbers maps
     * "1".."n" to each etalon number, e_list maps that number as text to its micron value.
     */
    static JSONObject etalons(String code) throws JSONException, IOException {
        JSONObject set = data("etalons.json").optJSONObject(code);
        if (set == null) return section("no etalon set has the code " + code);
        JSONObject numbers = new JSONObject();
        JSONObject list = new JSONObject();
        for (Iterator<String> keys = set.keys(); keys.hasNext(); ) {
            String number = keys.next();
            numbers.put(String.valueOf(numbers.length() + 1), Integer.parseInt(number));
            list.put(number, set.getDouble(number));
        }
        return section("").put("e_numbers", numbers).put("e_list", list);
    }

    static Path path(String name) {
        return Paths.get(System.getProperty("stubs.data", "stubs/data"), name);
    }

    static JSONObject data(String name) throws JSONException, IOException {
        return new JSONObject(new String(Files.readAllBytes(path(name)), StandardCharsets.UTF_8));
    }

    /** One line, ASCII only (\\u escapes), since the app reads the first line in its default charset. */
    static String oneLine(JSONObject reply) {
        StringBuilder text = new StringBuilder();
        for (char c : reply.toString().toCharArray()) {
            if (c < 128) text.append(c);
            else text.append(String.format("\\u%04x", (int) c));
        }
        return text.toString();
    }

    public static void main(String[] args) throws IOException {
        int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("server stand-in on http://127.0.0.1:" + port + "/");
    }
}
