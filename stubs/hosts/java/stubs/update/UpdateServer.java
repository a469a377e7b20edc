// Stands in for the Kassa vendor's update server (https://updates.kassa-vendor.example,
// https://updates1.kassa-vendor.example; AppUpdater): plain HTTP on 127.0.0.1 with a port of its own.
//   GET /update/<name>          the file name of the newest build of <name> (highest versionCode)
//                               it holds, "<name>_<versionName>_<versionCode>.apk"; 404 when none
//   GET /update/<name>/<file>   the bytes of that build; 404 for a file it does not hold
// Both answer 400 without the Client header the Kassa sends. Builds are put there with publish().
// Start it with UpdateServer.start() and point the Kassa at url() through its vendor_server_url
// setting (SettingsKeeper.vendorServerUrl); close() stops it.

package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer implements AutoCloseable {

    private final HttpServer server;
    /** name -> file name -> bytes */
    private final Map<String, Map<String, byte[]>> builds = new ConcurrentHashMap<>();
    /** Every request, as "METHOD path status". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static UpdateServer start() throws IOException {
        return new UpdateServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Puts a build of <name> on the server; returns its file name. */
    public String publish(String name, String versionName, long versionCode, byte[] apk) {
        String file = name + "_" + versionName + "_" + versionCode + ".apk";
        builds.computeIfAbsent(name, n -> new ConcurrentHashMap<>()).put(file, apk);
        return file;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static long versionCode(String file) {
        String code = file.substring(file.lastIndexOf('_') + 1, file.length() - ".apk".length());
        return Long.parseLong(code);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] part = path.split("/");
        Map<String, byte[]> held = part.length > 2 ? builds.get(part[2]) : null;
        int status = 404;
        byte[] body = new byte[0];
        if (ex.getRequestHeaders().getFirst("Client") == null) {
            status = 400;
        } else if ("GET".equals(ex.getRequestMethod()) && part.length >= 3 && part[1].equals("update")
                && held != null && !held.isEmpty()) {
            if (part.length == 3) {
                String newest = held.keySet().stream()
                        .max((a, b) -> Long.compare(versionCode(a), versionCode(b))).get();
                status = 200;
                body = newest.getBytes(StandardCharsets.UTF_8);
            } else if (part.length == 4 && held.containsKey(part[3])) {
                status = 200;
                body = held.get(part[3]);
            }
        }
        requests.add(ex.getRequestMethod() + " " + path + " " + status);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
