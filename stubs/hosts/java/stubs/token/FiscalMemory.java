package stubs.token;

import by.peltelin.crypto.avcj.belt.BeltMD;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the fiscal memory of the USB fiscal token: the commands of the project's
 * CommandConst as HidFiscalToken sends them, each answered from the state the earlier commands
 * left. It keeps PIN/PUK and their tries, the shift (open or closed, number, open date), the next
 * cheque number, the cheques of the shift (parsed from the bytes the cheque writers send), the
 * cash in the drawer, the queue of fiscal documents it made and signed, the signature counter and
 * its clock. X and Z reports are computed from the cheques taken.
 * <p>
 * Field layouts are the cheque binary format (Convert/BinaryWriter): numbers big-endian unsigned,
 * a sum is 5 bytes of whole units (top bit = minus) and 1 byte of cents, a quantity 3 bytes of
 * thousandths, a date 6 bytes MM DD YY hh mm ss, a currency 3 bytes CP1251, an item type and id
 * 7 bytes of BCD. A blob is a 2-byte little-endian length and the bytes. Every answer starts with
 * a 2-byte status (0 = done, otherwise one of the codes below).
 * <p>
 * Chosen where the driver leaves it open:
 * <ul>
 * <li>a cheque document is the header, bodies and totals as sent; its id (the "uid") is the first
 * 16 bytes of belt-hash(counter || document); a Z report document is type 20 and the layout
 * CloseShiftCmd reads; an X report is that layout without type and close date;</li>
 * <li>signatures (documents, SIGN_FINAL, time sync) are ecdsa-with-SHA256 by the certificate's
 * key;</li>
 * <li>REMOVE_RECEIPTS_EX removes the queued document whose 16-byte id occurs in the ticket body;</li>
 * <li>GENERATE_SYNC_REQUEST gives the document nonce(16) || token time(6); APPLY_SYNC_RESPONSE
 * takes an answer that starts with the nonce of the last request and ends with the server time
 * (6), and sets the clock to it;</li>
 * <li>the shift balance (0x71) is sales + deposits, the outcome (0x7D) money-backs + annulments +
 * withdrawals, each per currency of the shift; 0x72 is the cash in the drawer.</li>
 * </ul>
 */
final class FiscalMemory {

    static final int OK = 0;
    static final int ERR_UNKNOWN_COMMAND = 1;
    static final int ERR_FORMAT = 2;
    static final int ERR_ACCESS = 3;
    static final int ERR_SESSION = 4;
    static final int ERR_PIN = 5;
    static final int ERR_SHIFT_OPEN = 10;
    static final int ERR_SHIFT_CLOSED = 11;
    static final int ERR_REGISTRATION = 12;
    static final int ERR_NUMBER = 13;
    static final int ERR_NO_CHEQUE = 14;
    static final int ERR_NOT_FOUND = 15;
    static final int ERR_CASH = 16;
    static final int ERR_SYNC = 17;
    static final int ERR_SHIFT_EXPIRED = 42;
    static final int ERR_NOT_SENT = 43;
    static final int ERR_MEMORY_FULL = 103;

    static final int ROLE_GUEST = 0;
    static final int ROLE_ADMIN = 1;
    static final int ROLE_USER = 2;

    private static final int SALE = 0, DEPOSIT = 1, WITHDRAW = 2, MONEYBACK = 3, ROLLBACK = 4, Z_REPORT = 20;
    private static final long HOUR = 3_600_000L;
    private static final int QUEUE_CAPACITY = 2000;
    private static final Charset CP1251 = Charset.forName("CP1251");

    /** A refusal with a token status code. */
    static final class Fault extends Exception {
        final int code;

        Fault(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final FiscalTokenStandIn.Profile profile;
    private final TokenCertificate certificate;
    private final SecureRandom random = new SecureRandom();

    String pin;
    final String puk;
    final int maxTries;
    int pinTries;
    int pukTries;
    private String label;

    private long clockOffset;

    boolean shiftOpen;
    int shiftNumber;
    private byte[] shiftOpenDate;
    private long shiftOpenedAt;
    private final Map<String, byte[]> rates = new LinkedHashMap<>();

    long nextNumber = 1;
    private Pending pending;
    final List<Cheque> shiftCheques = new ArrayList<>();
    private final List<long[]> corrections = new ArrayList<>();
    private final List<Object[]> cancellations = new ArrayList<>();
    final Map<String, Long> drawer = new TreeMap<>();

    final List<Document> queue = new ArrayList<>();
    private long documentCounter;
    private byte[] lastUid = new byte[0];

    private ByteArrayOutputStream signing;
    long signCounter;
    private byte[] syncNonce;

    FiscalMemory(FiscalTokenStandIn.Profile profile) {
        this.profile = profile;
        this.pin = profile.pin;
        this.puk = profile.puk;
        this.maxTries = profile.tries;
        this.pinTries = profile.tries;
        this.pukTries = profile.tries;
        this.label = profile.label;
        this.certificate = new TokenCertificate(profile.organization, profile.cashRegisterId, profile.serialNumber,
                profile.unp, profile.issuer);
    }

    byte[] certificate() {
        return certificate.der.clone();
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** A cheque taken in the shift, sums in cents. */
    static final class Cheque {
        final int type;
        final long number;
        final String currency;
        final long sum, cashless, cash, other;
        final long parent;
        final byte[] uid;
        boolean annulled;

        Cheque(int type, long number, String currency, long sum, long cashless, long cash, long other, long parent, byte[] uid) {
            this.type = type;
            this.number = number;
            this.currency = currency;
            this.sum = sum;
            this.cashless = cashless;
            this.cash = cash;
            this.other = other;
            this.parent = parent;
            this.uid = uid;
        }
    }

    /** A queued fiscal document. */
    static final class Document {
        final byte[] id;
        final long counter;
        final byte[] body;
        final byte[] sign;
        final long madeAt;

        Document(byte[] id, long counter, byte[] body, byte[] sign, long madeAt) {
            this.id = id;
            this.counter = counter;
            this.body = body;
            this.sign = sign;
            this.madeAt = madeAt;
        }
    }

    private static final class Pending {
        final int type;
        final long number;
        final String currency;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final List<byte[]> bodies = new ArrayList<>();

        Pending(int type, long number, String currency, byte[] header) {
            this.type = type;
            this.number = number;
            this.currency = currency;
            bytes.write(header, 0, header.length);
        }
    }

    /**
     * One command from a session of the given role; answers the data after the status.
     */
    byte[] execute(int command, byte[] req, int role) throws Fault {
        switch (command) {
            case 0x01: // VERSION
                return profile.revision.getBytes(CP1251);
            case 0x11: // GET_DEV_ATTR
                return attribute(req);
            case 0x13: // FIC
                return hash(profile.revision.getBytes(CP1251), req);
            case 0x4D: // GET_CERT
                return certificate();
            default:
                break;
        }
        if (role == ROLE_GUEST) {
            throw new Fault(ERR_ACCESS, "login required");
        }
        switch (command) {
            case 0x12: // SET_DEV_ATTR
                return setAttribute(req);
            case 0x32: // INIT_USER_PIN
                return initUserPin(req, role);
            default:
                break;
        }
        if (role != ROLE_USER) {
            throw new Fault(ERR_ACCESS, "user login required");
        }
        switch (command) {
            case 0x51: // SIGN_INIT
                signing = new ByteArrayOutputStream();
                return new byte[0];
            case 0x52: // SIGN_UPDATE
                if (signing == null) {
                    throw new Fault(ERR_FORMAT, "no SIGN_INIT");
                }
                signing.write(req, 0, req.length);
                return new byte[0];
            case 0x53: { // SIGN_FINAL
                if (signing == null) {
                    throw new Fault(ERR_FORMAT, "no SIGN_INIT");
                }
                byte[] data = signing.toByteArray();
                signing = null;
                return sign(data);
            }
            case 0x54: // GET_SIGN_INFO
                return int4(signCounter);
            case 0x61:
                return chequeHeader(req);
            case 0x62:
                return chequeBody(req);
            case 0x63:
                return chequeTotals(req);
            case 0x64: // GET_NEXT_RECEIPT_NUMBER
                return int4(nextNumber);
            case 0x65: // GET_RECEIPT_CODE
                return lastUid.clone();
            case 0x66: // GET_SHIFT_STATUS
                return new byte[]{(byte) (shiftOpen ? 1 : 0)};
            case 0x67: // GET_XREPORT
            case 0x7E: // GET_XREPORT_EX
                requireShift(true);
                return report(false, null);
            case 0x68:
                return openShift(req);
            case 0x69: // SHIFT_CLOSE
            case 0x7F: // SHIFT_CLOSE_EX
                return closeShift(req);
            case 0x6A: // GET_RECEIPT_COUNT
                return int4(queue.size());
            case 0x6B: { // GET_RECEIPT
                Reader r = new Reader(req);
                long pos = r.number(4);
                r.end();
                if (pos >= queue.size()) {
                    throw new Fault(ERR_NOT_FOUND, "no document at " + pos);
                }
                return record(queue.get((int) pos));
            }
            case 0x6E:
                return removeReceipt(req);
            case 0x70: { // GET_CURRENCY_LIST
                Map<String, byte[]> all = currencies();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(all.size());
                for (String c : all.keySet()) {
                    write(out, currency(c));
                }
                return out.toByteArray();
            }
            case 0x71: // GET_SHIFT_BALANCE
                return amounts(true);
            case 0x72: { // GET_TOTAL_TRADE
                Reader r = new Reader(req);
                String c = r.currency();
                r.end();
                Long cash = drawer.get(c);
                return sum(cash != null ? cash : 0);
            }
            case 0x73: { // GET_CURRENCY_RATE
                Reader r = new Reader(req);
                String c = r.currency();
                r.end();
                byte[] rate = currencies().get(c);
                if (rate == null) {
                    throw new Fault(ERR_NOT_FOUND, "no rate for " + c);
                }
                return rate.clone();
            }
            case 0x74: { // DO_SALE_CORRECTION
                requireShift(true);
                Reader r = new Reader(req);
                long s = r.sum();
                r.end();
                corrections.add(new long[]{s});
                return new byte[0];
            }
            case 0x75: { // DO_SALE_CANCEL
                requireShift(true);
                Reader r = new Reader(req);
                String c = r.currency();
                long s = r.sum();
                long count = r.number(2);
                long correctionsSum = r.sum();
                r.end();
                cancellations.add(new Object[]{c, s, count, correctionsSum});
                return new byte[0];
            }
            case 0x76:
                return generateTimeSync();
            case 0x77:
                return applyTimeSync(req);
            case 0x7D: // GET_TOTAL_PAY
                return amounts(false);
            default:
                throw new Fault(ERR_UNKNOWN_COMMAND, "unknown command " + Integer.toHexString(command));
        }
    }

    private byte[] attribute(byte[] req) throws Fault {
        if (req.length != 1) {
            throw new Fault(ERR_FORMAT, "attribute id expected");
        }
        switch (req[0]) {
            case 0x00:
                return label.getBytes(CP1251);
            case 0x07:
                return profile.revision.getBytes(CP1251);
            case 0x21:
                return new byte[]{(byte) puk.length()};
            case 0x22:
                return new byte[]{(byte) pin.length()};
            default:
                throw new Fault(ERR_NOT_FOUND, "no attribute " + req[0]);
        }
    }

    private byte[] setAttribute(byte[] req) throws Fault {
        if (req.length < 1 || req[0] != 0x00) {
            throw new Fault(ERR_FORMAT, "only the label can be set");
        }
        label = new String(req, 1, req.length - 1, CP1251);
        return new byte[0];
    }

    /** The new PIN, set by the administrator (PUK login); it resets the PIN tries. */
    private byte[] initUserPin(byte[] req, int role) throws Fault {
        if (role != ROLE_ADMIN) {
            throw new Fault(ERR_ACCESS, "PUK login required");
        }
        String newPin = new String(req, CP1251);
        if (newPin.length() != pin.length()) {
            throw new Fault(ERR_PIN, "PIN must have " + pin.length() + " characters");
        }
        pin = newPin;
        pinTries = maxTries;
        return new byte[0];
    }

    // ---- shift ----

    /** UNP, cash register id, date, number of rates, rates (currency, unscaled, scale, units). */
    private byte[] openShift(byte[] req) throws Fault {
        requireShift(false);
        checkQueue();
        Reader r = new Reader(req);
        long unp = r.number(4);
        long registerId = r.number(4);
        byte[] date = r.date();
        int n = (int) r.number(1);
        Map<String, byte[]> newRates = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            byte[] rate = r.bytes(15);
            newRates.put(new Reader(rate).currency(), rate);
        }
        r.end();
        checkRegistration(unp, registerId);
        rates.clear();
        rates.putAll(newRates);
        shiftOpen = true;
        shiftNumber++;
        shiftOpenDate = date;
        shiftOpenedAt = now();
        shiftCheques.clear();
        corrections.clear();
        cancellations.clear();
        return new byte[0];
    }

    /** The close date; answers the Z report as a queued document record. */
    private byte[] closeShift(byte[] req) throws Fault {
        requireShift(true);
        if (queue.size() >= QUEUE_CAPACITY) {
            throw new Fault(ERR_MEMORY_FULL, "memory full");
        }
        Reader r = new Reader(req);
        byte[] date = r.date();
        r.end();
        byte[] z = report(true, date);
        Document doc = queueDocument(z);
        nextNumber++;
        shiftOpen = false;
        return record(doc);
    }

    /**
     * [type 20] UNP(4) cash register id(4) open date(6) [close date(6)] shift number(2)
     * documents(2) first(4) last(4) counters(1) and per currency: code(3), sales count(2), sum,
     * cashless, cash, then count(2) and sum for money-backs, deposits, withdrawals, cancellations,
     * annulments and corrections.
     */
    private byte[] report(boolean z, byte[] closeDate) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (z) {
            out.write(Z_REPORT);
        }
        write(out, int4(Long.parseLong(profile.unp)));
        write(out, int4(Long.parseLong(profile.cashRegisterId)));
        write(out, shiftOpenDate);
        if (z) {
            write(out, closeDate);
        }
        write(out, number(shiftNumber, 2));
        write(out, number(shiftCheques.size(), 2));
        write(out, int4(shiftCheques.isEmpty() ? 0 : shiftCheques.get(0).number));
        write(out, int4(shiftCheques.isEmpty() ? 0 : shiftCheques.get(shiftCheques.size() - 1).number));
        Map<String, long[]> counters = counters();
        out.write(counters.size());
        for (Map.Entry<String, long[]> e : counters.entrySet()) {
            long[] c = e.getValue();
            write(out, currency(e.getKey()));
            write(out, number(c[0], 2));
            write(out, sum(c[1]));
            write(out, sum(c[2]));
            write(out, sum(c[3]));
            for (int i = 4; i < c.length; i += 2) {
                write(out, number(c[i], 2));
                write(out, sum(c[i + 1]));
            }
        }
        return out.toByteArray();
    }

    /**
     * Per currency of the shift: sales count, sum, cashless, cash; then count and sum of
     * money-backs, deposits, withdrawals, cancellations, annulments, corrections.
     */
    private Map<String, long[]> counters() {
        Map<String, long[]> counters = new TreeMap<>();
        for (Cheque c : shiftCheques) {
            long[] k = counters.computeIfAbsent(c.currency, x -> new long[16]);
            switch (c.type) {
                case SALE:
                    k[0]++;
                    k[1] += c.sum;
                    k[2] += c.cashless;
                    k[3] += c.cash;
                    break;
                case MONEYBACK:
                    k[4]++;
                    k[5] += c.sum;
                    break;
                case DEPOSIT:
                    k[6]++;
                    k[7] += c.sum;
                    break;
                case WITHDRAW:
                    k[8]++;
                    k[9] += c.sum;
                    break;
                case ROLLBACK:
                    k[12]++;
                    k[13] += c.sum;
                    break;
                default:
                    break;
            }
        }
        for (Object[] c : cancellations) {
            long[] k = counters.computeIfAbsent((String) c[0], x -> new long[16]);
            k[10]++;
            k[11] += (Long) c[1];
        }
        for (long[] c : corrections) {
            long[] k = counters.computeIfAbsent("BYN", x -> new long[16]);
            k[14]++;
            k[15] += c[0];
        }
        return counters;
    }

    private byte[] amounts(boolean income) {
        Map<String, long[]> counters = counters();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(counters.size());
        for (Map.Entry<String, long[]> e : counters.entrySet()) {
            long[] k = e.getValue();
            write(out, currency(e.getKey()));
            write(out, sum(income ? k[1] + k[7] : k[5] + k[13] + k[9]));
        }
        return out.toByteArray();
    }

    // ---- cheques ----

    /** Type(1), cash register id(4), number(4), date(6), currency(3). */
    private byte[] chequeHeader(byte[] req) throws Fault {
        Reader r = new Reader(req);
        int type = (int) r.number(1);
        long registerId = r.number(4);
        long number = r.number(4);
        r.date();
        String currency = r.currency();
        r.end();
        if (type > ROLLBACK) {
            throw new Fault(ERR_FORMAT, "unknown cheque type " + type);
        }
        requireShift(true);
        if (now() - shiftOpenedAt > 24 * HOUR) {
            throw new Fault(ERR_SHIFT_EXPIRED, "shift open over 24 hours");
        }
        checkQueue();
        checkRegistration(Long.parseLong(profile.unp), registerId);
        if (number != nextNumber) {
            throw new Fault(ERR_NUMBER, "cheque number " + number + ", expected " + nextNumber);
        }
        if (!currencies().containsKey(currency)) {
            throw new Fault(ERR_NOT_FOUND, "no currency " + currency);
        }
        pending = new Pending(type, number, currency, req);
        return new byte[0];
    }

    /**
     * Sale: item BCD(7), quantity(3), sum, discount. Money-back: item BCD(7), quantity(3).
     * Annulment: the number of the annulled cheque(4). Deposits and withdrawals have no body.
     */
    private byte[] chequeBody(byte[] req) throws Fault {
        if (pending == null) {
            throw new Fault(ERR_NO_CHEQUE, "no cheque header");
        }
        Reader r = new Reader(req);
        switch (pending.type) {
            case SALE:
                r.item();
                r.number(3);
                r.sum();
                r.sum();
                break;
            case MONEYBACK:
                if (!pending.bodies.isEmpty()) {
                    throw new Fault(ERR_FORMAT, "a money-back has one item");
                }
                r.item();
                r.number(3);
                break;
            case ROLLBACK:
                if (!pending.bodies.isEmpty()) {
                    throw new Fault(ERR_FORMAT, "an annulment names one cheque");
                }
                r.number(4);
                break;
            default:
                throw new Fault(ERR_FORMAT, "this cheque has no body");
        }
        r.end();
        pending.bodies.add(req);
        write(pending.bytes, req);
        return new byte[0];
    }

    /**
     * Sale: subtotal, subtotal discount, total, cashless, cash, other, 6 reserved. Deposit and
     * withdrawal: sum, 12 reserved. Money-back: sum, cash, cashless. Annulment: sum, 12 reserved,
     * cashless, cash, other. Answers the id of the cheque.
     */
    private byte[] chequeTotals(byte[] req) throws Fault {
        Pending p = pending;
        if (p == null) {
            throw new Fault(ERR_NO_CHEQUE, "no cheque header");
        }
        Reader r = new Reader(req);
        long sum, cashless = 0, cash = 0, other = 0, parent = 0;
        switch (p.type) {
            case SALE:
                r.sum();
                r.sum();
                sum = r.sum();
                cashless = r.sum();
                cash = r.sum();
                other = r.sum();
                r.reserved(6);
                if (p.bodies.isEmpty()) {
                    throw new Fault(ERR_FORMAT, "a sale needs an item");
                }
                break;
            case DEPOSIT:
            case WITHDRAW:
                sum = r.sum();
                r.reserved(12);
                cash = sum;
                break;
            case MONEYBACK:
                sum = r.sum();
                cash = r.sum();
                cashless = r.sum();
                if (p.bodies.isEmpty()) {
                    throw new Fault(ERR_FORMAT, "a money-back needs its item");
                }
                break;
            default: // ROLLBACK
                sum = r.sum();
                r.reserved(12);
                cashless = r.sum();
                cash = r.sum();
                other = r.sum();
                if (p.bodies.isEmpty()) {
                    throw new Fault(ERR_FORMAT, "an annulment needs the cheque it annuls");
                }
                parent = new Reader(p.bodies.get(0)).number(4);
                break;
        }
        r.end();
        Cheque annulled = null;
        if (p.type == ROLLBACK) {
            for (Cheque c : shiftCheques) {
                if (c.number == parent && c.type == SALE && !c.annulled) {
                    annulled = c;
                }
            }
            if (annulled == null) {
                throw new Fault(ERR_NOT_FOUND, "no sale " + parent + " to annul in this shift");
            }
        }
        long inDrawer = drawer.getOrDefault(p.currency, 0L);
        int sign = p.type == SALE || p.type == DEPOSIT ? 1 : -1;
        if (sign < 0 && cash > inDrawer) {
            throw new Fault(ERR_CASH, "cash " + cash + " above the " + inDrawer + " in the drawer");
        }
        write(p.bytes, req);
        Document doc = queueDocument(p.bytes.toByteArray());
        drawer.put(p.currency, inDrawer + sign * cash);
        if (annulled != null) {
            annulled.annulled = true;
        }
        shiftCheques.add(new Cheque(p.type, p.number, p.currency, sum, cashless, cash, other, parent, doc.id));
        nextNumber++;
        lastUid = doc.id;
        pending = null;
        return doc.id.clone();
    }

    // ---- queue, signatures, time ----

    private Document queueDocument(byte[] body) {
        long counter = ++documentCounter;
        byte[] id = Arrays.copyOf(hash(int4(counter), body), 16);
        Document doc = new Document(id, counter, body, sign(body), now());
        queue.add(doc);
        return doc;
    }

    private byte[] sign(byte[] data) {
        signCounter++;
        return certificate.sign(data);
    }

    /** Blob id, counter(4), blob document, blob signature. */
    private static byte[] record(Document d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blob(out, d.id);
        write(out, int4(d.counter));
        blob(out, d.body);
        blob(out, d.sign);
        return out.toByteArray();
    }

    /** Blob ticket body, blob server signature: removes the document the body names. */
    private byte[] removeReceipt(byte[] req) throws Fault {
        Reader r = new Reader(req);
        byte[] body = r.blob();
        r.blob();
        r.end();
        for (Document d : queue) {
            if (indexOf(body, d.id) >= 0) {
                queue.remove(d);
                return new byte[0];
            }
        }
        throw new Fault(ERR_NOT_FOUND, "the ticket names no queued document");
    }

    private byte[] generateTimeSync() {
        syncNonce = new byte[16];
        random.nextBytes(syncNonce);
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        write(doc, syncNonce);
        write(doc, date(new Date(now())));
        byte[] body = doc.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blob(out, body);
        blob(out, sign(body));
        return out.toByteArray();
    }

    /** Blob answer, blob server signature; the answer starts with the nonce and ends with the server time. */
    private byte[] applyTimeSync(byte[] req) throws Fault {
        Reader r = new Reader(req);
        byte[] answer = r.blob();
        r.blob();
        r.end();
        if (answer.length < 22 || syncNonce == null || !Arrays.equals(Arrays.copyOf(answer, 16), syncNonce)) {
            throw new Fault(ERR_SYNC, "the answer is not to the last request");
        }
        Reader time = new Reader(Arrays.copyOfRange(answer, answer.length - 6, answer.length));
        Date serverTime = toDate(time.date());
        syncNonce = null;
        clockOffset = serverTime.getTime() - System.currentTimeMillis();
        return new byte[0];
    }

    // ---- checks ----

    private void requireShift(boolean open) throws Fault {
        if (shiftOpen != open) {
            throw open ? new Fault(ERR_SHIFT_CLOSED, "shift is closed") : new Fault(ERR_SHIFT_OPEN, "shift is open");
        }
    }

    private void checkQueue() throws Fault {
        if (queue.size() >= QUEUE_CAPACITY) {
            throw new Fault(ERR_MEMORY_FULL, "memory full");
        }
        if (!queue.isEmpty() && now() - queue.get(0).madeAt > 7 * 24 * HOUR) {
            throw new Fault(ERR_NOT_SENT, "documents not sent for 7 days");
        }
    }

    private void checkRegistration(long unp, long registerId) throws Fault {
        if (unp != Long.parseLong(profile.unp) || registerId != Long.parseLong(profile.cashRegisterId)) {
            throw new Fault(ERR_REGISTRATION, "UNP or cash register id is not the registered one");
        }
    }

    /** The rates of the shift, and BYN at 1. */
    private Map<String, byte[]> currencies() {
        Map<String, byte[]> all = new LinkedHashMap<>();
        ByteArrayOutputStream byn = new ByteArrayOutputStream();
        write(byn, currency("BYN"));
        write(byn, int4(1));
        write(byn, int4(0));
        write(byn, int4(1));
        all.put("BYN", byn.toByteArray());
        all.putAll(rates);
        return all;
    }

    // ---- encodings ----

    static byte[] hash(byte[]... parts) {
        BeltMD md = new BeltMD();
        for (byte[] p : parts) {
            md.update(p, 0, p.length);
        }
        return md.getDigest();
    }

    static byte[] int4(long v) {
        return number(v, 4);
    }

    static byte[] number(long v, int len) {
        byte[] out = new byte[len];
        for (int i = len - 1; i >= 0; i--) {
            out[i] = (byte) v;
            v >>>= 8;
        }
        return out;
    }

    static byte[] sum(long cents) {
        long abs = Math.abs(cents);
        byte[] out = new byte[6];
        System.arraycopy(number(abs / 100, 5), 0, out, 0, 5);
        out[5] = (byte) (abs % 100);
        if (cents < 0) {
            out[0] |= (byte) 0x80;
        }
        return out;
    }

    static byte[] currency(String code) {
        return Arrays.copyOf(code.getBytes(CP1251), 3);
    }

    static byte[] date(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return new byte[]{(byte) (c.get(Calendar.MONTH) + 1), (byte) c.get(Calendar.DAY_OF_MONTH),
                (byte) (c.get(Calendar.YEAR) % 100), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    static Date toDate(byte[] d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + d[2], d[0] - 1, d[1], d[3], d[4], d[5]);
        return c.getTime();
    }

    private static void blob(ByteArrayOutputStream out, byte[] b) {
        out.write(b.length & 0xFF);
        out.write((b.length >> 8) & 0xFF);
        write(out, b);
    }

    private static void write(ByteArrayOutputStream out, byte[] b) {
        out.write(b, 0, b.length);
    }

    private static int indexOf(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Reads the fields of a request in order; any misfit is a format fault. */
    static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        byte[] bytes(int n) throws Fault {
            if (pos + n > data.length) {
                throw new Fault(ERR_FORMAT, "request too short");
            }
            byte[] out = Arrays.copyOfRange(data, pos, pos + n);
            pos += n;
            return out;
        }

        long number(int n) throws Fault {
            long v = 0;
            for (byte b : bytes(n)) {
                v = (v << 8) | (b & 0xFF);
            }
            return v;
        }

        /** In cents. */
        long sum() throws Fault {
            byte[] b = bytes(6);
            boolean negative = (b[0] & 0x80) != 0;
            b[0] &= 0x7F;
            long whole = new Reader(Arrays.copyOf(b, 5)).number(5);
            int cents = b[5] & 0xFF;
            if (cents > 99) {
                throw new Fault(ERR_FORMAT, "cents above 99");
            }
            long v = whole * 100 + cents;
            return negative ? -v : v;
        }

        byte[] date() throws Fault {
            byte[] d = bytes(6);
            if (d[0] < 1 || d[0] > 12 || d[1] < 1 || d[1] > 31 || d[2] < 0 || d[2] > 99 || d[3] < 0 || d[3] > 23
                    || d[4] < 0 || d[4] > 59 || d[5] < 0 || d[5] > 59) {
                throw new Fault(ERR_FORMAT, "bad date");
            }
            return d;
        }

        String currency() throws Fault {
            byte[] b = bytes(3);
            int n = 3;
            while (n > 0 && b[n - 1] == 0) {
                n--;
            }
            return new String(b, 0, n, CP1251);
        }

        /** Item type and id, 14 BCD digits. */
        String item() throws Fault {
            StringBuilder digits = new StringBuilder();
            for (byte b : bytes(7)) {
                int hi = (b >> 4) & 0x0F, lo = b & 0x0F;
                if (hi > 9 || lo > 9) {
                    throw new Fault(ERR_FORMAT, "item id is not BCD");
                }
                digits.append(hi).append(lo);
            }
            return digits.toString();
        }

        byte[] blob() throws Fault {
            byte[] len = bytes(2);
            return bytes((len[0] & 0xFF) | (len[1] & 0xFF) << 8);
        }

        void reserved(int n) throws Fault {
            for (byte b : bytes(n)) {
                if (b != 0) {
                    throw new Fault(ERR_FORMAT, "reserved bytes must be zero");
                }
            }
        }

        void end() throws Fault {
            if (pos != data.length) {
                throw new Fault(ERR_FORMAT, "request too long: " + data.length + " bytes, " + pos + " read");
            }
        }
    }
}
