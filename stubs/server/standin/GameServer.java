/*
 * Stand-in for the game's server (stubs/): plain Java on the JDK alone, serving the paths the app
 * calls. Run it by itself with `java -cp <classes> standin.GameServer <port> [https]`, or start it
 * from a test. Voice data comes from stubs/server/voice/<version>/<id>.ogg, the shop's item codes
 * from stubs/server/items.txt; an https server uses the self-signed certificate for 127.0.0.1 in
 * stubs/server/standin.p12 (password "standin").
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    public static final File DATA_DIR = new File(System.getProperty("standin.data", "stubs/server"));
    public static final String KEYSTORE_PASSWORD = "standin";

    private final HttpServer mServer;
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();
    /** The uuids issued by sign-up, in order. */
    public final List<String> uuids = new CopyOnWriteArrayList<String>();
    /** The target versions reported through update-sessions-resource-version, in order. */
    public final List<Integer> resourceUpdates = new CopyOnWriteArrayList<Integer>();
    /** The purchases posted to /verify/android, as their "json" parameter. */
    public final List<String> verifiedPurchases = new CopyOnWriteArrayList<String>();
    private volatile boolean mAcceptPurchases = false;

    public GameServer(int port, boolean https) throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (https) {
            HttpsServer server = HttpsServer.create(address, 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            mServer = server;
        } else {
            mServer = HttpServer.create(address, 0);
        }
        mServer.createContext("/", this::handle);
    }

    public GameServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The purchase check stays refusing ({"result": 0}) until a test's own call sets it. */
    public void setAcceptPurchases(boolean accept) {
        mAcceptPurchases = accept;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        boolean https = args.length > 1 && "https".equals(args[1]);
        new GameServer(port, https).start();
        System.out.println("stand-in game server on " + (https ? "https" : "http") + "://127.0.0.1:" + port);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DATA_DIR, "standin.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (path.equals("/sign-up/csrf-token")) {
                String token = UUID.randomUUID().toString();
                mTokens.add(token);
                json(exchange, "{\"_token\": \"" + token + "\"}");
            } else if (path.equals("/sign-up/sign-up") && post) {
                if (!mTokens.remove(String.valueOf(query.get("_token")))) {
                    send(exchange, 403, new byte[0], "text/plain");
                    return;
                }
                String uuid = UUID.randomUUID().toString();
                uuids.add(uuid);
                json(exchange, "{\"uuid\": \"" + uuid + "\"}");
            } else if (path.equals("/download/resource")) {
                int local = Integer.parseInt(query.getOrDefault("local_version", "0"));
                int latest = latestVersion();
                int target = Math.min(local + 1, latest);
                byte[] archive = voiceArchive(target, local == 0 ? "voice" : "new");
                json(exchange, "{\"total_size\": " + archive.length + ", \"target_version\": " + target
                        + ", \"latest_version\": " + latest + "}");
            } else if (path.matches("/voice/\\d+/ogg/(voice|new)\\.zip")) {
                String[] parts = path.split("/");
                int version = Integer.parseInt(parts[2]);
                if (version < 1 || version > latestVersion()) {
                    send(exchange, 404, new byte[0], "text/plain");
                    return;
                }
                send(exchange, 200, voiceArchive(version, parts[4].replace(".zip", "")), "application/zip");
            } else if (path.equals("/download/update-sessions-resource-version")) {
                resourceUpdates.add(Integer.parseInt(query.get("target_version")));
                json(exchange, "{}");
            } else if (path.equals("/shop/charge-item-as-idlist")) {
                StringBuilder list = new StringBuilder();
                for (String line : Files.readAllLines(new File(DATA_DIR, "items.txt").toPath())) {
                    if (line.trim().isEmpty()) continue;
                    list.append(list.length() > 0 ? ", " : "").append('"').append(line.trim()).append('"');
                }
                json(exchange, "{\"list\": [" + list + "]}");
            } else if (path.equals("/verify/android") && post) {
                Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                boolean ok = mAcceptPurchases && form.get("json") != null && form.get("signature") != null;
                if (ok) verifiedPurchases.add(form.get("json"));
                json(exchange, "{\"result\": " + (ok ? 1 : 0) + "}");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (RuntimeException e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private static int latestVersion() {
        int latest = 0;
        File[] dirs = new File(DATA_DIR, "voice").listFiles();
        for (File dir : dirs != null ? dirs : new File[0]) {
            if (dir.getName().matches("\\d+")) latest = Math.max(latest, Integer.parseInt(dir.getName()));
        }
        return latest;
    }

    /**
     * The archive of a version: "voice" holds the whole set as of that version, "new" what the
     * version itself adds or changes. One top folder named after the archive holds <id>.ogg.zip
     * entries, each a zip whose only entry is <id>.ogg.
     */
    public static byte[] voiceArchive(int version, String name) throws IOException {
        Map<String, File> voices = new TreeMap<String, File>();
        for (int v = name.equals("voice") ? 1 : version; v <= version; v++) {
            File[] files = new File(DATA_DIR, "voice/" + v).listFiles();
            for (File f : files != null ? files : new File[0]) voices.put(f.getName(), f);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name + "/"));
            zip.closeEntry();
            for (Map.Entry<String, File> voice : voices.entrySet()) {
                zip.putNextEntry(new ZipEntry(name + "/" + voice.getKey() + ".zip"));
                zip.write(zipOf(voice.getKey(), Files.readAllBytes(voice.getValue().toPath())));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] zipOf(String entryName, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(data);
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq >= 0 ? pair.substring(0, eq) : pair, StandardCharsets.UTF_8),
                    eq >= 0 ? URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code
                + (type.equals("application/json") ? " " + new String(body, StandardCharsets.UTF_8) : ""));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
