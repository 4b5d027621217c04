/*
 * Stand-in server for the servers the app talks to but that cannot be had here: the shop backend
 * (POST forms to /cm/<name>), the Baidu face cloud (/oauth/2.0/token, /rest/2.0/face/v3/search,
 * /rest/2.0/face/v3/faceset/user/add) and the version file (/app/config.json, plus the package it
 * names). Serves 127.0.0.1 only. Every start loads stubs/server/seed.json afresh (or the file named
 * by -Dstub.seed); all state belongs to the instance.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubs.server.Shop.m;

public final class StubServer {
    private static final String JSON = "application/json;charset=utf-8";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Shop shop;
    private final Cloud cloud;
    private final Seed.Version version;
    private final byte[] apk;
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        File seedFile = new File(System.getProperty("stub.seed", "stubs/server/seed.json")).getAbsoluteFile();
        Seed seed = Seed.load(seedFile);
        shop = new Shop(seed);
        cloud = new Cloud(seed, seedFile.getParentFile());
        version = seed.version;
        apk = packageFile(version);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on 127.0.0.1 with freshly loaded seed data; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Ends every cashier session, so the next shop call answers code 101 (token expired). */
    public void expireSessions() {
        shop.expireSessions();
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("stub server on http://127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(x.getRequestURI().getRawQuery());
            if (Boolean.getBoolean("stub.log")) System.err.println(x.getRequestMethod() + " " + path);
            Object reply;
            if (path.startsWith("/cm/")) {
                Map<String, String> p = form(body);
                query.forEach(p::putIfAbsent);
                reply = shop.handle(path.substring(4), p);
            } else if (path.equals("/oauth/2.0/token")) {
                Map<String, String> p = form(body);
                query.forEach(p::putIfAbsent);
                reply = cloud.token(p);
            } else if (path.equals("/rest/2.0/face/v3/search")) {
                reply = cloud.search(query.get("access_token"), body);
            } else if (path.equals("/rest/2.0/face/v3/faceset/user/add")) {
                reply = cloud.addUser(query.get("access_token"), body);
            } else if (path.equals("/app/config.json") && version != null) {
                String host = x.getRequestHeaders().getFirst("Host");
                reply = m("versionCode", version.versionCode, "versionName", version.versionName,
                        "url", "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/app/" + version.apk,
                        "description", version.description, "create_time", version.create_time);
            } else if (version != null && path.equals("/app/" + version.apk)) {
                send(x, 200, "application/vnd.android.package-archive", apk);
                return;
            } else {
                reply = null;
            }
            if (reply == null) {
                send(x, 404, JSON, gson.toJson(m("code", 404, "message", "no such path: " + path, "data", m())).getBytes(StandardCharsets.UTF_8));
            } else {
                send(x, 200, JSON, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, JSON, gson.toJson(m("code", 500, "message", String.valueOf(e), "data", m())).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }

    /** Fields of a form body or query text (a=1&b=2). */
    private static Map<String, String> form(String text) {
        Map<String, String> p = new HashMap<>();
        if (text == null || text.isEmpty()) return p;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    /** The package the version file names: a small zip standing in for the update. */
    private static byte[] packageFile(Seed.Version v) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("stub.txt"));
            z.write(("stand-in update package " + (v != null ? v.versionName : "")).getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return b.toByteArray();
    }
}
