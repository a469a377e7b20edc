// Stands in for the fiscal server (https://sb.calrimex.by): a small HTTPS server on 127.0.0.1 with
// a port of its own, run on the JDK's com.sun.net.httpserver.HttpsServer. It keeps in memory what
// it took, and each answer is computed from that:
//   POST /cashdoc/            a document (CashDoc JSON). Its signature is checked with the token
//                             certificate it carries, the certificate against the test PKI; the
//                             answer is a ticket: status 0x9000 (accepted), 0x9006 (bad
//                             signature), 0x9007 (invalid or revoked certificate), 0x9005 (body not
//                             readable). Directly (200), or with deferTickets(n) 201 + Location and
//                             a pending ticket (0x9001), the final one after n polls of Location.
//                             The ticket body is: document id bytes, counter (4 bytes), status (2
//                             bytes); "sign" is the server's ECDSA signature over it and its
//                             certificate. A document sent again gets its first ticket again.
//   POST /events/             a signed event (CashDeskEvent JSON); the signature is checked over the
//                             event's canonical JSON (keys sorted, non-ASCII and . [ ] { } " \ as
//                             lower-case \\u escapes, date yyyy-MM-dd'T'HH:mm:ss at +03:00). 200 {}
//                             when taken, 400 when not.
//   POST /timesync/           the token's time request; 401 when its signature or certificate does
//                             not verify (rejected), else status 0x9000 with body = the request
//                             body followed by the server time (6 bytes: MM DD YY hh mm ss, local
//                             time) and the server's signature over it.
//   GET  /getcrl/config/      the CRL configuration naming the two CRLs below
//   GET  /getcrl/root.crl, /getcrl/put.crl   the current CRLs of the test PKI (DER)
//   POST /proxy/api/system/get               {"type":"sos",...}: the current CRL numbers
//   POST /proxy/api/report/proceeds|checks_journal|orders_journal|shifts_journal
//                             reports by period ({start_date, end_date (exclusive), serial}) over
//                             the documents taken
//   POST /proxy/api/telemetry/appinfo        stores the report, answers what it holds for it
// The TLS and ticket certificate is issued at start by the test PKI's subordinate CA, whose root
// and subordinate certificates are installed in the AndroidCAStore stand-in. Start it with
// FiscalServer.start() and point the CKO at url() through its "url" setting; close() stops it.

package stubs.fiscalserver;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

public final class FiscalServer implements AutoCloseable {

    public static final int ACCEPTED = 0x9000, PENDING = 0x9001, BAD_FORMAT = 0x9005,
            BAD_SIGNATURE = 0x9006, INVALID_CERTIFICATE = 0x9007;
    private static final String SIGN_TYPE = "cms-si-min/bign";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public final TestPki pki;
    private final KeyPair keys;
    private final X509Certificate certificate;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final ObjectMapper json = new ObjectMapper();
    private volatile int deferTickets;

    /** What was taken, in order. */
    public final List<Doc> documents = new CopyOnWriteArrayList<>();
    public final List<JsonNode> events = new CopyOnWriteArrayList<>();
    public final List<JsonNode> telemetry = new CopyOnWriteArrayList<>();
    /** Every request, as "METHOD path status". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** A document taken at /cashdoc/, read from its body. */
    public static final class Doc {
        public String uid, tokenSerial, unp;
        public long counter, number;
        public int type, status, polls;
        public LocalDateTime date, received, answered;
        public BigDecimal sum = BigDecimal.ZERO;
        ObjectNode ticket;
    }

    private FiscalServer() throws Exception {
        pki = new TestPki();
        keys = TestPki.newKeyPair();
        certificate = pki.issueServer(keys.getPublic());
        AndroidCaStore.install(pki.root.certificate, pki.put.certificate);

        // Android's TLS is Conscrypt, and under Robolectric Conscrypt leads the providers (the JDK's
        // TLS then fails to start: its EC groups can't be set up through Conscrypt); elsewhere the JDK's.
        Provider conscrypt = Security.getProvider("Conscrypt");
        SSLContext tls = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(new KeyManager[] {new ServerKey()}, null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "fiscal-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    public static FiscalServer start() throws Exception {
        return new FiscalServer();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    /** From now on a document's ticket is given at its Location, final after this many polls (0: at once). */
    public void deferTickets(int polls) {
        deferTickets = polls;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
        AndroidCaStore.uninstall();
    }

    /** The server's one key and its chain (certificate, subordinate CA). */
    private final class ServerKey extends X509ExtendedKeyManager {
        @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
        @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, java.net.Socket socket) { return null; }
        @Override public String[] getServerAliases(String keyType, Principal[] issuers) { return new String[] {"server"}; }
        @Override public String chooseServerAlias(String keyType, Principal[] issuers, java.net.Socket socket) { return "server"; }
        @Override public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) { return "server"; }
        @Override public X509Certificate[] getCertificateChain(String alias) { return new X509Certificate[] {certificate, pki.put.certificate}; }
        @Override public PrivateKey getPrivateKey(String alias) { return keys.getPrivate(); }
    }

    // ---- dispatch ------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        int status = 500;
        byte[] answer = new byte[0];
        // repeated slashes count as one, as in the server's front end ("/proxy//api/..." from a query path)
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Object[] result = route(ex, ex.getRequestMethod(), path, body);
            status = (Integer) result[0];
            answer = (byte[]) result[1];
        } catch (Exception e) {
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        } finally {
            requests.add(ex.getRequestMethod() + " " + path + " " + status);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
    }

    private Object[] route(HttpExchange ex, String method, String path, byte[] body) throws Exception {
        boolean post = "POST".equals(method);
        if (post && path.equals("/cashdoc/")) {
            return takeDocument(ex, json.readTree(body));
        } else if (!post && path.startsWith("/cashdoc/")) {
            return pollTicket(path.substring("/cashdoc/".length()));
        } else if (post && path.equals("/events/")) {
            return takeEvent(json.readTree(body));
        } else if (post && path.equals("/timesync/")) {
            return timeSync(json.readTree(body));
        } else if (!post && path.equals("/getcrl/config/")) {
            return answer(200, crlConfig());
        } else if (!post && path.equals("/getcrl/root.crl")) {
            return new Object[] {200, pki.root.crl().getEncoded()};
        } else if (!post && path.equals("/getcrl/put.crl")) {
            return new Object[] {200, pki.put.crl().getEncoded()};
        } else if (post && path.equals("/proxy/api/system/get")) {
            return systemGet(json.readTree(body));
        } else if (post && path.startsWith("/proxy/api/report/")) {
            return report(path.substring("/proxy/api/report/".length()), json.readTree(body));
        } else if (post && path.equals("/proxy/api/telemetry/appinfo")) {
            return telemetry(json.readTree(body));
        }
        return new Object[] {404, new byte[0]};
    }

    private Object[] answer(int status, JsonNode node) throws IOException {
        return new Object[] {status, json.writeValueAsBytes(node)};
    }

    // ---- documents and tickets -----------------------------------------------------------------

    private synchronized Object[] takeDocument(HttpExchange ex, JsonNode cashDoc) throws Exception {
        String uid = cashDoc.path("id").path("unique_id").asText();
        for (Doc d : documents) {
            if (d.uid.equals(uid)) {
                return d.status == PENDING ? deferred(ex, d) : answer(200, d.ticket);
            }
        }
        Doc d = new Doc();
        d.uid = uid;
        d.counter = cashDoc.path("id").path("counter").asLong();
        d.tokenSerial = cashDoc.path("token_serial").asText();
        d.unp = cashDoc.path("UNP").asText();
        d.received = LocalDateTime.now();
        JsonNode content = cashDoc.path("content");
        byte[] docBody = decode(content.path("body"));
        int status;
        if (docBody == null || docBody.length < 18) {
            status = BAD_FORMAT;
        } else {
            status = verify(content.path("sign"), docBody);
        }
        if (status == ACCEPTED) {
            read(d, docBody);
        }
        d.status = status;
        documents.add(d);
        if (status == ACCEPTED && deferTickets > 0) {
            d.polls = deferTickets;
            d.status = PENDING;
            d.ticket = ticket(d, PENDING);
            return deferred(ex, d);
        }
        d.answered = LocalDateTime.now();
        d.ticket = ticket(d, status);
        return answer(200, d.ticket);
    }

    private Object[] deferred(HttpExchange ex, Doc d) throws IOException {
        ex.getResponseHeaders().set("Location", url() + "/cashdoc/" + d.uid);
        return answer(201, d.ticket);
    }

    private synchronized Object[] pollTicket(String uid) throws Exception {
        for (Doc d : documents) {
            if (d.uid.equals(uid)) {
                if (d.status == PENDING && --d.polls <= 0) {
                    d.status = ACCEPTED;
                    d.answered = LocalDateTime.now();
                    d.ticket = ticket(d, d.status);
                }
                return answer(200, d.ticket);
            }
        }
        return new Object[] {404, new byte[0]};
    }

    private ObjectNode ticket(Doc d, int status) throws GeneralSecurityException {
        byte[] id = hex(d.uid);
        byte[] body = new byte[id.length + 6];
        System.arraycopy(id, 0, body, 0, id.length);
        put(body, id.length, d.counter, 4);
        put(body, id.length + 4, status, 2);
        ObjectNode t = json.createObjectNode();
        t.putObject("id").put("unique_id", d.uid).put("counter", d.counter);
        t.put("status_code", status);
        t.put("status_string", status == ACCEPTED ? "Документ принят" : status == PENDING ? "Документ в обработке"
                : status == BAD_SIGNATURE ? "Неверная подпись" : status == INVALID_CERTIFICATE
                ? "Недействительный сертификат" : "Неверный формат документа");
        t.put("token_serial", d.tokenSerial);
        t.put("body", Base64.getEncoder().encodeToString(body));
        t.set("sign", signature(body));
        return t;
    }

    /** Reads the header (type, register id, number, date) and the total of a cheque or Z report. */
    private static void read(Doc d, byte[] b) {
        d.type = b[0] & 0xFF;
        if (d.type == 20) {
            // type, UNP (4), register id (4), shift open date, date, shift number (2)
            d.date = date(b, 15);
            d.number = number(b, 21, 2);
            return;
        }
        // type, register id (4), number (4), date (6), currency (3); the totals block ends the cheque
        d.number = number(b, 5, 4);
        d.date = date(b, 9);
        int totalFromEnd = d.type == 0 ? 30 : d.type == 4 ? 36 : 18;
        if (b.length - totalFromEnd >= 18) {
            d.sum = sum(b, b.length - totalFromEnd);
        }
    }

    // ---- events and time -----------------------------------------------------------------------

    private Object[] takeEvent(JsonNode event) throws Exception {
        Map<String, Object> signed = new TreeMap<>();
        for (String key : new String[] {"attachment", "date", "parameter", "tokenSerial"}) {
            signed.put(key, event.path(key).isNull() || event.path(key).isMissingNode() ? null : event.path(key).asText());
        }
        signed.put("cashRegisterId", event.path("cashRegisterId").asLong());
        signed.put("code", event.path("code").asLong());
        byte[] canonical = canonicalJson(signed).getBytes(StandardCharsets.UTF_8);
        int status = verify(event.path("signature"), canonical);
        if (status != ACCEPTED) {
            return answer(400, json.createObjectNode().put("status_code", status));
        }
        events.add(event);
        return answer(200, json.createObjectNode());
    }

    private Object[] timeSync(JsonNode request) throws Exception {
        JsonNode content = request.path("content");
        byte[] body = decode(content.path("body"));
        if (body == null || verify(content.path("sign"), body) != ACCEPTED) {
            return new Object[] {401, new byte[0]};
        }
        Calendar now = Calendar.getInstance();
        byte[] answer = new byte[body.length + 6];
        System.arraycopy(body, 0, answer, 0, body.length);
        int[] fields = {now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.YEAR) % 100,
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)};
        for (int i = 0; i < 6; i++) {
            answer[body.length + i] = (byte) fields[i];
        }
        ObjectNode r = json.createObjectNode();
        r.put("status_code", ACCEPTED);
        r.put("body", Base64.getEncoder().encodeToString(answer));
        r.set("sign", signature(answer));
        return answer(200, r);
    }

    /** ACCEPTED when the signature over data verifies with the certificate it carries and that certificate is valid. */
    private int verify(JsonNode sign, byte[] data) {
        byte[] value = decode(sign.path("value"));
        byte[] der = decode(sign.path("certificate"));
        if (value == null || der == null) {
            return BAD_SIGNATURE;
        }
        X509Certificate cert;
        try {
            cert = TestPki.parse(der);
        } catch (GeneralSecurityException e) {
            return INVALID_CERTIFICATE;
        }
        try {
            Signature s = Signature.getInstance("SHA256with" + ("EC".equals(cert.getPublicKey().getAlgorithm())
                    ? "ECDSA" : cert.getPublicKey().getAlgorithm()));
            s.initVerify(cert.getPublicKey());
            s.update(data);
            if (!s.verify(value)) {
                return BAD_SIGNATURE;
            }
        } catch (GeneralSecurityException e) {
            return BAD_SIGNATURE;
        }
        try {
            cert.verify(pki.put.certificate.getPublicKey());
            cert.checkValidity();
        } catch (GeneralSecurityException e) {
            return INVALID_CERTIFICATE;
        }
        return pki.put.crl().isRevoked(cert) ? INVALID_CERTIFICATE : ACCEPTED;
    }

    private ObjectNode signature(byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(keys.getPrivate());
        s.update(data);
        ObjectNode sign = json.createObjectNode();
        sign.put("type", SIGN_TYPE);
        sign.put("value", Base64.getEncoder().encodeToString(s.sign()));
        sign.put("certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()));
        return sign;
    }

    // ---- revocation and proxy ------------------------------------------------------------------

    private ObjectNode crlConfig() {
        ObjectNode root = json.createObjectNode();
        ArrayNode crls = root.putObject("revocationServer").putArray("crls");
        crls.addObject().put("subject", pki.root.certificate.getSubjectX500Principal().getName())
                .put("label", "СОС корневого УЦ").put("url", "{CRL_SRV_HOST_URL}/getcrl/root.crl");
        crls.addObject().put("subject", pki.put.certificate.getSubjectX500Principal().getName())
                .put("label", "СОС ПУЦ").putObject("crlProtocol").put("url", "{CRL_SRV_HOST_URL}/getcrl/put.crl");
        return root;
    }

    private Object[] systemGet(JsonNode request) throws IOException {
        if (!"sos".equals(request.path("type").asText())) {
            return new Object[] {400, new byte[0]};
        }
        ArrayNode numbers = json.createArrayNode();
        numbers.addObject().put("subtype", "root").put("number", pki.root.crlNumber());
        numbers.addObject().put("subtype", "put").put("number", pki.put.crlNumber());
        return answer(200, numbers);
    }

    private Object[] report(String name, JsonNode query) throws IOException {
        LocalDate from = LocalDate.parse(query.path("start_date").asText());
        LocalDate to = LocalDate.parse(query.path("end_date").asText());
        String serial = query.path("serial").asText();
        List<Integer> types;
        switch (name) {
            case "proceeds": case "checks_journal": types = List.of(0, 3, 4); break;
            case "orders_journal": types = List.of(1, 2); break;
            case "shifts_journal": types = List.of(20); break;
            default: return new Object[] {404, new byte[0]};
        }
        BigDecimal total = BigDecimal.ZERO;
        ObjectNode result = json.createObjectNode();
        ArrayNode list = json.createArrayNode();
        for (Doc d : documents) {
            if (d.date == null || !types.contains(d.type) || !serial.equals(d.tokenSerial)
                    || d.date.toLocalDate().isBefore(from) || !d.date.toLocalDate().isBefore(to)) {
                continue;
            }
            // sales and deposits add, money-backs, annulments and withdrawals take away
            total = d.type == 0 || d.type == 1 ? total.add(d.sum) : d.type == 20 ? total : total.subtract(d.sum);
            ObjectNode row = list.addObject();
            row.put("doc_date", ISO.format(d.date));
            row.put("receiving_date", ISO.format(d.received));
            row.put("answer_date", d.answered == null ? "" : ISO.format(d.answered));
            row.put("doc_number", d.number);
            row.put("type", d.type);
            row.put("total_sum", d.sum.setScale(2).toPlainString());
            row.put("unique_code", d.uid);
            row.put("status_code", d.status == PENDING ? 0 : d.status);
        }
        result.put("total_sum", total.setScale(2).toPlainString());
        if (!name.equals("proceeds")) {
            result.set("cash_documents", list);
        }
        return answer(200, result);
    }

    private Object[] telemetry(JsonNode report) throws IOException {
        telemetry.add(report);
        String serial = report.path("serial").asText();
        long count = telemetry.stream().filter(t -> serial.equals(t.path("serial").asText())).count();
        ObjectNode r = json.createObjectNode();
        r.put("serial", serial).put("received_date", ISO.format(LocalDateTime.now())).put("reports", count);
        r.set("last", report);
        return answer(200, r);
    }

    // ---- encodings -----------------------------------------------------------------------------

    /** The canonical form a signed event is signed in (as the token signs it). */
    static String canonicalJson(Map<String, Object> sorted) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.getFactory().configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
        mapper.getFactory().setCharacterEscapes(new CharacterEscapes() {
            private final int[] esc = standardAsciiEscapesForJSON();
            {
                for (char c : ".[]{}\"\\".toCharArray()) {
                    esc[c] = ESCAPE_STANDARD;
                }
            }

            @Override
            public int[] getEscapeCodesForAscii() {
                return esc;
            }

            @Override
            public SerializableString getEscapeSequence(int ch) {
                return null;
            }
        });
        Matcher m = Pattern.compile("\\\\u[A-F0-9]{4}").matcher(mapper.writeValueAsString(sorted));
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group().toLowerCase()));
        }
        return m.appendTail(sb).toString();
    }

    private static byte[] decode(JsonNode node) {
        try {
            return node.isTextual() ? Base64.getDecoder().decode(node.asText()) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] hex(String s) {
        return java.util.HexFormat.of().parseHex(s);
    }

    private static void put(byte[] b, int at, long value, int length) {
        for (int i = length - 1; i >= 0; i--) {
            b[at + i] = (byte) value;
            value >>= 8;
        }
    }

    private static long number(byte[] b, int at, int length) {
        long v = 0;
        for (int i = 0; i < length; i++) {
            v = v << 8 | (b[at + i] & 0xFF);
        }
        return v;
    }

    /** 6 bytes MM DD YY hh mm ss. */
    private static LocalDateTime date(byte[] b, int at) {
        return LocalDateTime.of(2000 + b[at + 2], b[at], b[at + 1], b[at + 3], b[at + 4], b[at + 5]);
    }

    /** 5 bytes whole (top bit: sign) and 1 byte cents. */
    private static BigDecimal sum(byte[] b, int at) {
        boolean negative = (b[at] & 0x80) != 0;
        long whole = (b[at] & 0x7F);
        for (int i = 1; i < 5; i++) {
            whole = whole << 8 | (b[at + i] & 0xFF);
        }
        BigDecimal v = BigDecimal.valueOf(whole * 100 + (b[at + 5] & 0xFF), 2);
        return negative ? v.negate() : v;
    }
}
