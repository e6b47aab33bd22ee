/* Stand-in for the app's backend (app.example and shop.example), which can't be had here.
 * It answers /rest/home and /rest/listCountry from stubs/backend.json, computing each answer from the
 * request; anything else is 404. It listens on a free loopback port and serves as the JVM's HTTP proxy,
 * so the URLs in the app's code stay as they are. */
package com.ixlabex.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    /** The served data; a test may change it (say, the latest version) before the app asks. */
    public final JSONObject data;
    private final HttpServer server;

    public Backend(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on stubs/backend.json and points this JVM's HTTP at it. */
    public static Backend startAsProxy() throws IOException, JSONException {
        Backend backend = new Backend(new File("stubs/backend.json"));
        System.setProperty("http.proxyHost", backend.server.getAddress().getHostString());
        System.setProperty("http.proxyPort", String.valueOf(backend.server.getAddress().getPort()));
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer = null;
        try {
            if (path.equals("/rest/home")) {
                answer = home(parameter(exchange.getRequestURI().getRawQuery(), "locID"), exchange.getRequestHeaders());
            } else if (path.equals("/rest/listCountry")) {
                answer = listCountry();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String home(String locID, Headers headers) throws JSONException {
        JSONArray countries = data.getJSONArray("countries");
        JSONObject country = null;
        for (int i = 0; i < countries.length() && country == null; i++) {
            JSONObject c = countries.getJSONObject(i);
            if (locID.isEmpty() ? i == 0 : c.getString("id").equals(locID)) {
                country = c;
            }
        }
        if (country == null) {
            return null;
        }
        JSONObject home = new JSONObject()
                .put("loc", new JSONObject().put("id", country.get("id")).put("title", country.get("title"))
                        .put("url", country.get("url")).put("img", country.get("img")))
                .put("list", country.getJSONArray("list"))
                .put("userType", userType(headers.getFirst("UID")));
        JSONObject latest = data.getJSONObject("version");
        if (older(headers.getFirst("version"), latest.getString("name"))) {
            home.put("newVersion", latest);
        }
        return new JSONObject().put("data", home).toString();
    }

    private String userType(String uid) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("UID").equals(uid)) {
                return users.getJSONObject(i).getString("userType");
            }
        }
        return "";
    }

    /** Code 0 with the countries; code 1 when the data holds none to list. */
    private String listCountry() throws JSONException {
        JSONArray countries = data.optJSONArray("countries");
        if (countries == null) {
            return new JSONObject().put("code", 1).toString();
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < countries.length(); i++) {
            JSONObject c = countries.getJSONObject(i);
            list.put(new JSONObject().put("id", c.get("id")).put("title", c.get("title")).put("py", c.get("py"))
                    .put("img", c.get("img")).put("url", c.get("url")));
        }
        return new JSONObject().put("code", 0).put("data", list).toString();
    }

    /** Whether a dotted version such as 1.0 is older than another; a missing one is older than any. */
    static boolean older(String version, String latest) {
        String[] a = version == null ? new String[0] : version.split("\\.");
        String[] b = latest.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }
}
