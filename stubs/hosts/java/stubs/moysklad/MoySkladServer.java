// Stands in for MoySklad (https://online.moysklad.ru), the Kassa's stock and retail back office: a small
// HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) holding its entities in memory, seeded at
// start (see seed()), and answering from them what the Kassa's MoySklad code asks:
//   /api/remap/1.2/entity/...  (HTTP Basic: an employee's uid and password)
//     GET employee, counterparty, assortment (products, remap form: barcodes as objects, sale prices with
//         price type objects), demand, customerorder (?filter= k=v;k=v: one key's values are alternatives,
//         different keys all must hold; "state.name" follows the state; a customer-order attribute's href
//         as key compares the attribute's value href; &order=name)
//     GET customerorder/metadata (states), customerorder/metadata/attributes, customerorder/{id}/positions
//         (each with "shipped": the quantities of the order's shipments)
//     PUT customerorder/{id} (fields given, a state must be one of the metadata's), PUT demand/new (the
//         template of the order's shipment: its unshipped positions), POST demand, PUT demand/{id} (an
//         order's shipment needs its customer, organisation and warehouse, known products, quantities > 0)
//   /api/posap/1.0/...
//     GET admin/retailstore (Basic; the stores the user is a cashier of), POST admin/attach/{id} (Basic;
//         issues the store's POS token)
//     with Lognex-Pos-Auth-Token (an issued token) and Lognex-Pos-Auth-Cashier-Uid (a cashier of its store):
//     GET settings/retailstore, GET entity/assortment (products, POS form: barcodes and price type names
//     as strings), PUT rpc/openshift, PUT rpc/closeshift, POST entity/retaildemand, retailsalesreturn,
//     retaildrawercashin, retaildrawercashout: documents by the sync id of their meta href; a document of a
//     shift not opened, of an unknown product or returning an unknown demand is refused (412). The same
//     sync id sent again replaces its document.
// Wrong credentials give 401, an unknown entity 404. Prices are in hundredths. A run starts it with
// MoySkladServer.start(retail store name), points the Kassa's "moy_sklad_url" setting at url(), reads and
// edits its state through entity()/find()/documents(); close() stops it and reopen() starts it again on
// the same port with the same state.

package stubs.moysklad;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MoySkladServer implements AutoCloseable {
    public static final String REMAP = "/api/remap/1.2/entity", POS = "/api/posap/1.0";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final ObjectMapper json = new ObjectMapper();
    /** type -> id -> entity (as the remap API shows it; products in a neutral form). */
    private final Map<String, Map<String, ObjectNode>> entities = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>();
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    private MoySkladServer(String retailStoreName) throws IOException {
        listen(0);
        port = server.getAddress().getPort();
        try {
            seed(retailStoreName);
        } catch (Refused r) {
            throw new IllegalStateException(r);
        }
    }

    public static MoySkladServer start(String retailStoreName) throws IOException {
        return new MoySkladServer(retailStoreName);
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    private void listen(int at) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), at), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "moysklad");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void reopen() throws IOException {
        listen(port);
    }

    // ---- state ---------------------------------------------------------------------------------

    public synchronized ObjectNode entity(String type, String id) {
        return table(type).get(id);
    }

    /** The first entity of the type whose field has the value. */
    public synchronized ObjectNode find(String type, String field, String value) {
        for (ObjectNode e : table(type).values()) {
            if (e.path(field).asText().equals(value)) return e;
        }
        return null;
    }

    /** Entities of the type in the order they were made. */
    public synchronized List<ObjectNode> documents(String type) {
        return new ArrayList<>(table(type).values());
    }

    private Map<String, ObjectNode> table(String type) {
        return entities.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private ObjectNode meta(String base, String type, String id) {
        ObjectNode meta = json.createObjectNode();
        meta.put("href", url() + base + "/" + type + "/" + id);
        meta.put("metadataHref", url() + base + "/" + type + "/metadata");
        meta.put("type", type);
        meta.put("mediaType", "application/json");
        return meta;
    }

    private ObjectNode ref(String type, String id) {
        ObjectNode r = json.createObjectNode();
        r.set("meta", meta(REMAP, type, id));
        return r;
    }

    private ObjectNode add(String type, String id, Object... fields) {
        ObjectNode e = json.createObjectNode();
        e.set("meta", meta(REMAP, type, id));
        e.put("id", id);
        for (int i = 0; i < fields.length; i += 2) e.set((String) fields[i], json.valueToTree(fields[i + 1]));
        table(type).put(id, e);
        return e;
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** A product: prices in hundredths by price type name. */
    private ObjectNode product(String name, String article, String barcode, String folder, int retail, int wholesale) {
        Map<String, Integer> prices = new LinkedHashMap<>();
        if (retail > 0) prices.put("Цена продажи", retail);
        if (wholesale > 0) prices.put("Оптовая цена", wholesale);
        return add("product", id(), "name", name, "article", article, "barcodes", List.of(barcode),
            "prices", prices, "productFolder", ref("productfolder", find("productfolder", "name", folder).get("id").asText()),
            "isDiscountProhibited", false, "syncId", id());
    }

    private ObjectNode employee(String uid, String password, String last, String first, String middle) {
        passwords.put(uid, password);
        return add("employee", id(), "uid", uid, "name", (last + " " + first).trim(), "lastName", last,
            "firstName", first, "middleName", middle, "archived", false, "accountId", "account", "updated", now());
    }

    private ObjectNode order(String name, ObjectNode agent, ObjectNode courier, String state, Object... lines) {
        String id = id();
        ObjectNode attribute = json.createObjectNode();
        attribute.set("meta", find("attributemetadata", "name", "Курьер").get("meta"));
        attribute.put("name", "Курьер");
        attribute.put("type", "employee");
        attribute.set("value", json.createObjectNode().set("meta", courier.get("meta")));
        ObjectNode positions = json.createObjectNode();
        positions.set("meta", json.createObjectNode().put("href", url() + REMAP + "/customerorder/" + id + "/positions"));
        ArrayNode rows = json.createArrayNode();
        for (int i = 0; i < lines.length; i += 3) {
            ObjectNode p = (ObjectNode) lines[i];
            rows.addObject().put("id", id()).put("quantity", (Double) lines[i + 1])
                .put("price", p.get("prices").path("Цена продажи").asDouble()).put("discount", (Double) lines[i + 2])
                .set("assortment", ref("product", p.get("id").asText()));
        }
        // Every order is created on the same fixed day at 10:MM, with the minutes taken from the
        // name's last two digits, so order 00007 gets 10:07. Its owner is always the admin
        // employee, and its organisation and warehouse are the fixed ones.
        return add("customerorder", id, "name", name, "created", "2024-05-20 10:" + name.substring(3) + ":00.000",
            "updated", now(), "description", "Доставка до 18:00", "agent", ref("counterparty", agent.get("id").asText()),
            "organization", ref("organization", "org"), "store", ref("store", "store"), "owner", ref("employee", "admin"),
            "state", json.createObjectNode().set("meta", find("state", "name", state).get("meta")), "attributes", List.of(attribute),
            "positions", positions, "rows", rows);
    }

    /** The seed: an organisation, a warehouse, folders and products, employees (a courier, a cashier), the
     * customer-order states and courier attribute, customers and their orders, the Kassa's retail store. */
    private void seed(String retailStoreName) throws Refused {
        // The organisation, the warehouse and the admin employee take the fixed ids "org", "store"
        // and "admin", which order() refers to directly. MoySklad gives UUIDs instead, as every
        // other seeded entity gets here.
        add("organization", "org", "name", "ООО \"Ромашка\"");
        add("store", "store", "name", "Основной склад");
        add("productfolder", id(), "name", "Выпечка");
        add("productfolder", id(), "name", "Напитки");
        ObjectNode bread = product("Хлеб ржаной", "B-01", "4810000000017", "Выпечка", 150, 120);
        ObjectNode water = product("Вода 0,5 л", "D-01", "4810000000024", "Напитки", 95, 80);
        ObjectNode coffee = product("Кофе зерновой", "D-02", "4810000000031", "Напитки", 2450, 2100);
        product("Пакет", "P-01", "4810000000048", "Выпечка", 0, 0);
        coffee.put("isDiscountProhibited", true);
        passwords.put("admin@romashka", "admin");
        add("employee", "admin", "uid", "admin@romashka", "name", "Администратор", "lastName", "Администратор",
            "archived", false);
        ObjectNode courier = employee("courier@romashka", "c0urier", "Иванов", "Пётр", "Сергеевич");
        ObjectNode other = employee("courier2@romashka", "c0urier2", "Сидоров", "Олег", "");
        ObjectNode cashier = employee("cashier@romashka", "kassa1", "Петрова", "Анна", "");
        for (String s : new String[] {"Новый", "Собран", "Отгружен", "Доставлен", "Отменен"}) {
            String id = id();
            ObjectNode st = add("state", id, "name", s, "stateType", "Regular");
            st.set("meta", json.createObjectNode().put("href", url() + REMAP + "/customerorder/metadata/states/" + id)
                .put("type", "state").put("mediaType", "application/json"));
        }
        String attr = id();
        add("attributemetadata", attr, "name", "Курьер", "type", "employee", "required", false)
            .set("meta", json.createObjectNode().put("href", url() + REMAP + "/customerorder/metadata/attributes/" + attr)
                .put("type", "attributemetadata").put("mediaType", "application/json"));
        ObjectNode smirnov = add("counterparty", id(), "name", "Смирнов Алексей", "actualAddress",
            "г. Минск, ул. Ленина, 1-15", "phone", "+375291112233");
        ObjectNode cafe = add("counterparty", id(), "name", "Кафе \"Уют\"", "actualAddress",
            "г. Минск, пр. Победителей, 7", "phone", "+375171234567");
        order("00001", smirnov, courier, "Собран", bread, 2.0, 0.0, water, 3.0, 10.0);
        order("00002", cafe, courier, "Собран", coffee, 1.0, 0.0);
        order("00003", cafe, other, "Собран", water, 1.0, 0.0);
        order("00004", smirnov, courier, "Доставлен", bread, 1.0, 0.0);
        order("00005", cafe, courier, "Новый", water, 6.0, 0.0);
        // shipped to the courier: a shipment holding all of 00006 and the coffee of 00007
        saveDemand(id(), demandTemplate(order("00006", smirnov, courier, "Отгружен", bread, 1.0, 0.0)));
        ObjectNode shipment = demandTemplate(order("00007", cafe, courier, "Отгружен", coffee, 1.0, 5.0, water, 2.0, 0.0));
        ((ArrayNode) shipment.get("positions").get("rows")).remove(1);
        saveDemand(id(), shipment);
        add("retailstore", id(), "name", retailStoreName, "priceType", "Цена продажи", "discountEnable", true,
            "discountMaxPercent", 10.0, "allowCreateProducts", false, "allowCustomPrice", false, "archived", false,
            "cashiers", List.of(cashier.get("id").asText()), "store", ref("store", "store"));
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] answer;
        String path = ex.getRequestURI().getPath();
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonNode in = body.length == 0 ? json.createObjectNode() : json.readTree(body);
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String p : raw == null ? new String[0] : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) query.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
            JsonNode out;
            synchronized (this) {
                out = route(ex, ex.getRequestMethod(), path, query, in);
            }
            answer = json.writeValueAsBytes(out);
        } catch (Refused r) {
            status = r.status;
            // The error object carries only the message under "error". It lacks the numeric code
            // and further fields that MoySklad's error objects also hold.
            answer = json.writeValueAsBytes(json.createObjectNode().set("errors",
                json.createArrayNode().add(json.createObjectNode().put("error", r.getMessage()))));
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    private JsonNode route(HttpExchange ex, String method, String path, Map<String, String> q, JsonNode in) throws Refused {
        if (path.startsWith(REMAP + "/")) {
            basic(ex);
            return remap(method, path.substring(REMAP.length() + 1).split("/"), q, in);
        }
        if (path.startsWith(POS + "/admin/")) {
            return admin(method, path.substring(POS.length() + 7).split("/"), q, basic(ex));
        }
        if (path.startsWith(POS + "/")) {
            return pos(method, path.substring(POS.length() + 1), in, posStore(ex));
        }
        throw new Refused(404, "Неизвестный адрес " + path);
    }

    /** The employee whose uid and password the Basic credentials carry. */
    private ObjectNode basic(HttpExchange ex) throws Refused {
        // Only HTTP Basic is accepted here. A Bearer access token, which MoySklad's remap API also
        // takes, gets 401.
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (up.length == 2 && up[1].equals(passwords.get(up[0]))) return find("employee", "uid", up[0]);
        }
        throw new Refused(401, "Ошибка аутентификации: Неправильный пароль или имя пользователя");
    }

    /** The retail store of the POS token, whose cashier the cashier uid must be. */
    private ObjectNode posStore(HttpExchange ex) throws Refused {
        String store = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Lognex-Pos-Auth-Token")));
        ObjectNode cashier = find("employee", "uid", String.valueOf(ex.getRequestHeaders().getFirst("Lognex-Pos-Auth-Cashier-Uid")));
        if (store == null || cashier == null || !hasCashier(entity("retailstore", store), cashier)) {
            throw new Refused(401, "Ошибка аутентификации точки продаж");
        }
        return entity("retailstore", store);
    }

    private static boolean hasCashier(ObjectNode store, ObjectNode employee) {
        for (JsonNode c : store.get("cashiers")) if (c.asText().equals(employee.get("id").asText())) return true;
        return false;
    }

    private ObjectNode list(String href, List<? extends JsonNode> rows) {
        ObjectNode r = json.createObjectNode();
        // Paging is not kept: every list holds all its rows and reports limit 1000 and offset 0,
        // whatever limit or offset the request asked for. MoySklad returns one page of at most
        // limit rows starting at offset.
        r.set("meta", json.createObjectNode().put("href", href).put("size", rows.size()).put("limit", 1000).put("offset", 0));
        r.set("rows", json.createArrayNode().addAll(rows));
        return r;
    }

    private ObjectNode must(String type, String id) throws Refused {
        ObjectNode e = entity(type, id);
        if (e == null) throw new Refused(404, "Объект " + type + " с id " + id + " не найден");
        return e;
    }

    private static String last(String href) {
        return href.substring(href.lastIndexOf('/') + 1);
    }

    // ---- remap ---------------------------------------------------------------------------------

    private JsonNode remap(String method, String[] p, Map<String, String> q, JsonNode in) throws Refused {
        String type = p[0], href = url() + REMAP + "/" + String.join("/", p);
        boolean get = method.equals("GET"), put = method.equals("PUT");
        // The query parameters expand and search are not read, so references stay bare meta
        // objects and every row of the type that passes the filter is listed. MoySklad would
        // inline expanded fields and narrow the list by the search text.
        if (p.length == 1 && get) {
            List<ObjectNode> rows = new ArrayList<>();
            for (ObjectNode e : type.equals("assortment") ? table("product").values() : table(type).values()) {
                ObjectNode shown = show(type, e);
                if (matches(shown, q.getOrDefault("filter", ""))) rows.add(shown);
            }
            // Only order=name is honoured, always ascending by name as text. Other fields, several
            // fields or ",desc", which MoySklad accepts, are ignored here and leave rows in the
            // order they were made.
            if ("name".equals(q.get("order"))) rows.sort(Comparator.comparing(e -> e.path("name").asText()));
            return list(href, rows);
        }
        if (type.equals("customerorder") && p[1].equals("metadata") && get) {
            if (p.length == 3) return list(href, documents("attributemetadata"));
            return json.createObjectNode().put("href", href).set("states", json.createArrayNode().addAll(documents("state")));
        }
        if (type.equals("customerorder") && p.length == 3 && p[2].equals("positions") && get) {
            return list(href, positions(must("customerorder", p[1])));
        }
        if (type.equals("customerorder") && p.length == 2 && put) {
            ObjectNode order = must("customerorder", p[1]);
            // Only a new state is checked. Every other field sent, apart from id and meta, is
            // stored as given, without the checks MoySklad makes on an order update.
            if (in.has("state") && entity("state", last(in.path("state").path("meta").path("href").asText())) == null) {
                throw new Refused(412, "Статус не найден");
            }
            in.fields().forEachRemaining(f -> {
                if (!f.getKey().equals("id") && !f.getKey().equals("meta")) order.set(f.getKey(), f.getValue());
            });
            return show(type, order.put("updated", now()));
        }
        if (type.equals("demand") && p.length == 2 && p[1].equals("new") && put) {
            return demandTemplate(must("customerorder", last(in.path("customerOrder").path("meta").path("href").asText())));
        }
        if (type.equals("demand") && p.length == 1 && method.equals("POST")) {
            return saveDemand(id(), in);
        }
        if (type.equals("demand") && p.length == 2 && put) {
            return saveDemand(must("demand", p[1]).get("id").asText(), in);
        }
        throw new Refused(404, "Неизвестный запрос " + method + " " + href);
    }

    /** An entity as its list shows it; products in the remap form. */
    private ObjectNode show(String type, ObjectNode e) {
        ObjectNode shown = e.deepCopy();
        shown.remove("rows");
        if (e.has("prices")) {
            shown.remove("prices");
            shown.set("meta", meta(REMAP, "product", e.get("id").asText()));
            ArrayNode barcodes = shown.putArray("barcodes"), prices = shown.putArray("salePrices");
            // Every barcode is shown as an ean13 one, whatever its digits, whereas MoySklad gives
            // each barcode its own type (ean8, code128, gtin and others).
            e.get("barcodes").forEach(b -> barcodes.addObject().put("ean13", b.asText()));
            // A sale price's priceType carries only its name, without the meta and id MoySklad
            // gives it, and the price has no currency. The value is the stored hundredths, so
            // bread's 150 shows as 150.0.
            e.get("prices").fields().forEachRemaining(f -> prices.addObject().put("value", f.getValue().asDouble())
                .set("priceType", json.createObjectNode().put("name", f.getKey())));
        }
        return shown;
    }

    /** The order's positions, each with the quantity its shipments hold. */
    private List<ObjectNode> positions(ObjectNode order) {
        List<ObjectNode> rows = new ArrayList<>();
        String orderHref = order.get("meta").get("href").asText();
        for (JsonNode line : order.get("rows")) {
            ObjectNode row = (ObjectNode) line.deepCopy();
            row.set("meta", json.createObjectNode().put("href", orderHref + "/positions/" + line.get("id").asText())
                .put("type", "customerorderposition").put("mediaType", "application/json"));
            double shipped = 0;
            for (ObjectNode d : table("demand").values()) {
                if (!d.path("customerOrder").path("meta").path("href").asText().equals(orderHref)) continue;
                for (JsonNode dp : d.path("positions").path("rows")) {
                    if (dp.path("assortment").path("meta").path("href").asText()
                        .equals(line.get("assortment").get("meta").get("href").asText())) shipped += dp.path("quantity").asDouble();
                }
            }
            row.put("shipped", shipped);
            rows.add(row);
        }
        return rows;
    }

    private ObjectNode demandTemplate(ObjectNode order) {
        ObjectNode t = json.createObjectNode();
        for (String f : new String[] {"owner", "store", "agent", "organization"}) t.set(f, order.get(f));
        t.put("shared", false);
        t.set("customerOrder", json.createObjectNode().set("meta", order.get("meta")));
        t.put("applicable", true);
        ArrayNode rows = json.createArrayNode();
        for (ObjectNode line : positions(order)) {
            double left = line.get("quantity").asDouble() - line.get("shipped").asDouble();
            if (left <= 0) continue;
            ObjectNode row = rows.addObject();
            row.put("quantity", left).put("price", line.get("price").asDouble()).put("discount", line.get("discount").asDouble());
            row.set("assortment", line.get("assortment"));
        }
        t.set("positions", json.createObjectNode().set("rows", rows));
        return t;
    }

    private ObjectNode saveDemand(String id, JsonNode in) throws Refused {
        ObjectNode old = entity("demand", id);
        for (String f : new String[] {"customerOrder", "agent", "organization", "store"}) {
            if (!in.has(f) && old == null) throw new Refused(412, "Не указано обязательное поле " + f);
        }
        must("customerorder", last(in.path("customerOrder").path("meta").path("href").asText(
            old == null ? "" : old.path("customerOrder").path("meta").path("href").asText())));
        for (JsonNode row : in.path("positions").path("rows")) {
            must("product", last(row.path("assortment").path("meta").path("href").asText()));
            if (row.path("quantity").asDouble() <= 0) throw new Refused(412, "Количество должно быть больше нуля");
        }
        ObjectNode d = old != null ? old : add("demand", id, "name", String.format("%05d", table("demand").size() + 1), "created", now());
        in.fields().forEachRemaining(f -> {
            if (!List.of("id", "meta").contains(f.getKey()) && !(f.getKey().equals("name") && f.getValue().asText().isEmpty())) {
                d.set(f.getKey(), f.getValue());
            }
        });
        d.put("updated", now());
        return d;
    }

    /** Conditions k=v separated by ";": a key's values are alternatives, all keys must hold. */
    private boolean matches(ObjectNode e, String filter) {
        Map<String, List<String>> conditions = new LinkedHashMap<>();
        // Only "=" conditions are read, not MoySklad's other operators. "name~Хлеб" has no "=" and
        // is dropped, so it filters nothing out. "a!=b" becomes key "a!" with value "b"; that
        // field never exists, so value() gives null and no row matches.
        for (String c : filter.split(";")) {
            int i = c.indexOf('=');
            if (i > 0) conditions.computeIfAbsent(c.substring(0, i), k -> new ArrayList<>()).add(c.substring(i + 1));
        }
        for (Map.Entry<String, List<String>> c : conditions.entrySet()) {
            if (!c.getValue().contains(value(e, c.getKey()))) return false;
        }
        return true;
    }

    private String value(ObjectNode e, String key) {
        if (key.startsWith("http")) {
            for (JsonNode a : e.path("attributes")) {
                if (a.path("meta").path("href").asText().equals(key)) return a.path("value").path("meta").path("href").asText();
            }
            return null;
        }
        JsonNode node = e;
        for (String part : key.split("\\.")) {
            if (!node.has(part) && node.has("meta")) {
                node = entity(node.get("meta").path("type").asText(), last(node.get("meta").path("href").asText()));
                if (node == null) return null;
            }
            node = node.path(part);
        }
        return node.isValueNode() ? node.asText() : null;
    }

    // ---- POS API -------------------------------------------------------------------------------

    private JsonNode admin(String method, String[] p, Map<String, String> q, ObjectNode user) throws Refused {
        if (p[0].equals("retailstore") && method.equals("GET")) {
            List<ObjectNode> rows = new ArrayList<>();
            for (ObjectNode s : table("retailstore").values()) {
                ObjectNode shown = retailStore(s);
                if (hasCashier(s, user) && matches(shown, q.getOrDefault("filter", ""))) rows.add(shown);
            }
            return list(url() + POS + "/admin/retailstore", rows);
        }
        if (p[0].equals("attach") && p.length == 2 && method.equals("POST")) {
            ObjectNode store = must("retailstore", p[1]);
            if (!hasCashier(store, user)) throw new Refused(403, "Пользователь не является кассиром точки продаж");
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, p[1]);
            return json.createObjectNode().put("token", token);
        }
        throw new Refused(404, "Неизвестный запрос " + method + " admin/" + String.join("/", p));
    }

    private ObjectNode retailStore(ObjectNode s) {
        ObjectNode shown = s.deepCopy();
        shown.set("meta", meta(POS + "/entity", "retailstore", s.get("id").asText()));
        ArrayNode cashiers = json.createArrayNode();
        for (JsonNode c : s.get("cashiers")) cashiers.add(entity("employee", c.asText()));
        shown.set("cashiers", list(url() + POS + "/admin/retailstore/" + s.get("id").asText() + "/cashiers", List.of())
            .set("rows", cashiers));
        return shown;
    }

    private JsonNode pos(String method, String p, JsonNode in, ObjectNode store) throws Refused {
        if (p.equals("settings/retailstore") && method.equals("GET")) return retailStore(store);
        if (p.equals("entity/assortment") && method.equals("GET")) {
            List<ObjectNode> rows = new ArrayList<>();
            for (ObjectNode e : table("product").values()) {
                ObjectNode shown = e.deepCopy();
                shown.remove("prices");
                shown.set("meta", meta(POS + "/entity", "product", e.get("id").asText()));
                ArrayNode prices = shown.putArray("salePrices");
                e.get("prices").fields().forEachRemaining(f -> prices.addObject().put("value", f.getValue().asInt())
                    .put("priceType", f.getKey()));
                rows.add(shown);
            }
            return list(url() + POS + "/entity/assortment", rows);
        }
        String type = p.startsWith("entity/") ? p.substring(7) : "";
        boolean doc = method.equals("POST") && List.of("retaildemand", "retailsalesreturn", "retaildrawercashin", "retaildrawercashout").contains(type);
        if (!doc && !(method.equals("PUT") && (p.equals("rpc/openshift") || p.equals("rpc/closeshift")))) {
            throw new Refused(404, "Неизвестный запрос " + method + " " + p);
        }
        String shift = syncId(in.path("retailShift"), "retailshift");
        if (p.equals("rpc/openshift")) {
            ObjectNode s = table("retailshift").computeIfAbsent(shift, k -> json.createObjectNode().put("syncId", k));
            s.put("name", in.path("name").asText()).put("openmoment", in.path("openmoment").asText());
            s.set("retailStore", json.createObjectNode().set("meta", meta(POS + "/entity", "retailstore", store.get("id").asText())));
            return s;
        }
        ObjectNode open = entity("retailshift", shift);
        if (open == null) throw new Refused(412, "Розничная смена " + shift + " не открыта");
        if (p.equals("rpc/closeshift")) {
            return open.put("closemoment", in.path("closemoment").asText());
        }
        String id = syncId(in, type);
        long sum = 0;
        for (JsonNode row : in.path("positions")) {
            String href = row.path("assortment").path("meta").path("href").asText();
            if (!href.startsWith(url() + POS + "/entity/product/") || entity("product", last(href)) == null) {
                throw new Refused(412, "Товар " + href + " не найден");
            }
            sum += Math.round(row.path("price").asDouble() * row.path("quantity").asDouble() * (100 - row.path("discount").asDouble()) / 100);
        }
        if (in.has("demand") && entity("retaildemand", syncId(in.get("demand"), "retaildemand")) == null) {
            throw new Refused(412, "Продажа для возврата не найдена");
        }
        ObjectNode saved = in.deepCopy();
        saved.put("syncId", id).put("sum", in.has("positions") ? sum : in.path("sum").asLong());
        table(type).remove(id);
        table(type).put(id, saved);
        return saved;
    }

    /** The sync id the meta href names (".../type/syncid/{uuid}"). */
    private String syncId(JsonNode withMeta, String type) throws Refused {
        String href = withMeta.path("meta").path("href").asText();
        String prefix = url() + POS + "/entity/" + type + "/syncid/";
        try {
            if (href.startsWith(prefix)) return UUID.fromString(href.substring(prefix.length())).toString();
        } catch (IllegalArgumentException ignored) {
        }
        throw new Refused(412, "Неверная ссылка " + type + ": " + href);
    }
}
