// Stands in for the Kassa vendor's licence and blacklist server (https://updates.kassa-vendor.example,
// https://updates1.kassa-vendor.example; AppLicenser): plain HTTP on 127.0.0.1 with a port of its own.
//   GET /blacklist/<unp>/<serial>   204 when the pair is not listed, 200 when list(unp, serial) put it
//                                   there (the Kassa then shows its operator-payment notice);
//                                   400 without the Client header the Kassa sends
//   GET /lic/<type>/<serial>        this replacement issues no licences: 401 without a Secret,
//                                   else 404 (no licence of that type for that serial)
// Start it with LicenceServer.start() and point the Kassa at url() through its vendor_server_url
// setting (SettingsKeeper.vendorServerUrl); close() stops it.

package stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenceServer implements AutoCloseable {

    private final HttpServer server;
    private final Set<String> listed = ConcurrentHashMap.newKeySet();
    /** Every request, as "METHOD path status". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LicenceServer start() throws IOException {
        return new LicenceServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Puts a cash desk (UNP and token serial) on the blacklist. */
    public void list(String unp, String serial) {
        listed.add(unp + "/" + serial);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] part = path.split("/");
        int status;
        // Only a GET with exactly three path segments is answered; anything else gets 404. A
        // trailing slash still counts as three segments, because split drops trailing empty
        // strings: "/blacklist/1/2/" splits into 4 parts.
        if (!"GET".equals(ex.getRequestMethod()) || part.length != 4) {
            status = 404;
        } else if (part[1].equals("blacklist")) {
            status = ex.getRequestHeaders().getFirst("Client") == null ? 400
                    : listed.contains(part[2] + "/" + part[3]) ? 200 : 204;
        } else if (part[1].equals("lic")) {
            String secret = ex.getRequestHeaders().getFirst("Secret");
            status = secret == null || secret.isEmpty() ? 401 : 404;
        } else {
            status = 404;
        }
        requests.add(ex.getRequestMethod() + " " + path + " " + status);
        // a refusal carries a body, so that Volley hands its status on to the Kassa
        byte[] body = status == 200 ? "{\"blocked\":true}".getBytes() : status == 204 ? new byte[0] : ("{\"status\":" + status + "}").getBytes();
        ex.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
