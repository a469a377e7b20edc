// Stands in for the Cashew merchant API (https://api-...-merchant.cashew.me/v1/; the Kassa's Cashew QR
// payments): plain HTTP on 127.0.0.1 with a port of its own, JSON in and out.
//   POST /v1/pos                  x-api-key = a merchant's master key: registers a POS, {posId, apiKey}
//   GET  /v1/timestamp            {timestamp}: this server's clock in ms
//   POST /v1/orders               {amount, currency, expiredAt, description} from a registered POS
//                                 (x-api-key, x-pos-id): a new order, {orderId, paymentUri, status}
//   GET  /v1/orders/<id>/status   {status}: created; prepared once the buyer has paid (pay(orderId));
//                                 confirmed after the POS confirms; expired past expiredAt unpaid
//   POST /v1/orders/<id>/confirm  prepared -> confirmed, anything else 400
// 401 for an unknown key or POS (or another POS's order), 415 without a JSON Content-Type, 400 for a
// malformed body. Start it with CashewServer.start(), point the Kassa at url() through its cashew_url
// setting (SettingsKeeper.cashewUrl); close() stops it.

package stubs.cashew;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class CashewServer implements AutoCloseable {

    /** An order as the server keeps it. */
    public static final class Order {
        public final String id;
        public final String posId;
        public final BigDecimal amount;
        public final int currency;
        public final long expiredAt;
        public volatile String status = "created";

        Order(String id, String posId, BigDecimal amount, int currency, long expiredAt) {
            this.id = id;
            this.posId = posId;
            this.amount = amount;
            this.currency = currency;
            this.expiredAt = expiredAt;
        }

        public String paymentUri() {
            return "https://pay.cashew.example/o/" + id;
        }
    }

    private final HttpServer server;
    /** apiKey -> posId of the registered POS. */
    private final Map<String, String> pos = new ConcurrentHashMap<>();
    public final Map<String, Order> orders = new ConcurrentHashMap<>();

    private CashewServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public static CashewServer start() throws IOException {
        return new CashewServer();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    /** Registers a POS under a merchant's master key, as POST /v1/pos does; returns {posId, apiKey}. */
    public JSONObject registerPos(String masterKey) throws JSONException {
        String apiKey = "key-" + UUID.randomUUID();
        String posId = "pos-" + Math.abs(masterKey.hashCode()) + "-" + pos.size();
        pos.put(apiKey, posId);
        return new JSONObject().put("posId", posId).put("apiKey", apiKey);
    }

    /** The buyer pays the order in the payment app. */
    public void pay(String orderId) {
        Order order = orders.get(orderId);
        if (order != null && status(order).equals("created")) order.status = "prepared";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String status(Order order) {
        if (order.status.equals("created") && System.currentTimeMillis() > order.expiredAt) order.status = "expired";
        return order.status;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            String method = ex.getRequestMethod();
            String[] path = ex.getRequestURI().getPath().substring("/v1/".length()).split("/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String apiKey = ex.getRequestHeaders().getFirst("x-api-key");
            String posId = apiKey == null ? null : pos.get(apiKey);
            if (method.equals("POST") && (type == null || !type.startsWith("application/json"))) {
                status = 415;
            } else if (path[0].equals("pos") && method.equals("POST")) {
                if (apiKey == null || apiKey.isEmpty()) status = 401;
                else answer = registerPos(apiKey);
            } else if (posId == null || !posId.equals(ex.getRequestHeaders().getFirst("x-pos-id"))) {
                status = 401;
            } else if (path[0].equals("timestamp") && method.equals("GET")) {
                answer.put("timestamp", System.currentTimeMillis());
            } else if (path[0].equals("orders") && path.length == 1 && method.equals("POST")) {
                JSONObject request = new JSONObject(body);
                Order order = new Order(UUID.randomUUID().toString(), posId,
                        new BigDecimal(request.getString("amount")), request.getInt("currency"),
                        request.getLong("expiredAt"));
                orders.put(order.id, order);
                answer.put("orderId", order.id).put("paymentUri", order.paymentUri()).put("status", order.status);
            } else if (path[0].equals("orders") && path.length == 3) {
                Order order = orders.get(path[1]);
                if (order == null) {
                    status = 404;
                } else if (!order.posId.equals(posId)) {
                    status = 401;
                } else if (path[2].equals("status") && method.equals("GET")) {
                    answer.put("orderId", order.id).put("status", status(order));
                } else if (path[2].equals("confirm") && method.equals("POST") && status(order).equals("prepared")) {
                    order.status = "confirmed";
                    answer.put("orderId", order.id).put("status", order.status);
                } else {
                    status = 400;
                }
            } else {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
        }
        byte[] out = (status == 200 ? answer.toString() : "{\"message\":\"" + status + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }
}
