package by.peltelin.fiscal.hidapi.token;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.fiscal.hidapi.shared.DeviceNotConnectedException;
import by.peltelin.fiscal.hidapi.shared.HidDevice;
import by.peltelin.fiscal.hidapi.token.param.BinaryAmount;
import by.peltelin.fiscal.hidapi.token.param.BinaryCurrencyRate;
import by.peltelin.fiscal.hidapi.token.param.CancellationParam;
import by.peltelin.fiscal.hidapi.token.param.DeviceAttributes;
import by.peltelin.fiscal.hidapi.token.param.OpenShiftParam;
import by.peltelin.fiscal.hidapi.token.param.TimeSyncData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Fiscal token driver: each operation is a command of CommandConst (signing takes three), sent
 * through a TokenSession over U2F HID.
 * <p>
 * The reply content of every command here starts with a 2-byte big-endian status: 0 means done,
 * any other value is the token error code and becomes a FiscalTokenException. The data follows.
 * Numbers are big-endian and unsigned, as in the cheque binary format; a blob is a 2-byte
 * little-endian length followed by the bytes, as TokenPacket.Builder.addContentAsBlob writes it.
 * A queued document is: blob id, 4-byte counter, blob document, blob signature.
 */
public class HidFiscalToken implements IHidFiscalToken {

    /**
     * Only status 0 counts as success. Reply bytes 01 02 give FiscalTokenException(0x0102 = 258).
     */
    private static final int STATUS_OK = 0;
    /**
     * Largest SIGN_UPDATE payload: a 2500-byte cheque is sent as 1024, 1024 and 452 bytes.
     */
    private static final int SIGN_CHUNK_LENGTH = 1024;

    private final ITokenSession session;

    public HidFiscalToken(HidDevice device) {
        // Every command goes through this one session, so its login state applies to all calls.
        this.session = new TokenSession(new U2FSender(device));
    }

    /**
     * A login always runs in a fresh session, so an open one (guest, logged in or left by a failed
     * login) is closed first.
     */
    @Override
    public synchronized void authorize(int role, String pinCode)
            throws IOException, FiscalTokenException, DeviceNotConnectedException, IncorrectPinException, IllegalMesssageException {
        if (session.isOpened()) {
            session.close();
        }
        session.authorize(new ITokenSession.Authorizible(role, pinCode));
    }

    /**
     * One GET_DEV_ATTR per attribute, the request being the attribute id byte. Label and revision
     * come back as text (zero padding dropped), PIN and PUK sizes as an unsigned number.
     */
    @Override
    public synchronized DeviceAttributes getAttributes() throws IOException, DeviceNotConnectedException, FiscalTokenException {
        // Four round trips in a fixed order; a failure in any of them aborts with no partial
        // result.
        String label = toText(getAttribute(CommandConst.AVQ_ATTR_LABEL));
        String version = toText(getAttribute(CommandConst.AVQ_ATTR_REVISION));
        // The whole reply is taken as one big-endian number, so 00 08 gives 8. The PUK is read
        // before the PIN, but the constructor takes the PIN length first.
        int pukCodeLen = (int) toNumber(getAttribute(CommandConst.AVQ_ATTR_PUK_SIZE));
        int pinCodeLen = (int) toNumber(getAttribute(CommandConst.AVQ_ATTR_PIN_SIZE));
        return new DeviceAttributes(label, version, pinCodeLen, pukCodeLen);
    }

    /**
     * Request: UNP, cash register id, date, 1-byte number of rates, then each rate as currency,
     * unscaled value, scale and units.
     */
    @Override
    public void openShift(OpenShiftParam openShiftParam) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // A null rate list is sent as zero rates.
        List<BinaryCurrencyRate> rates = openShiftParam.getCurrencyRates() != null
                ? openShiftParam.getCurrencyRates() : Collections.<BinaryCurrencyRate>emptyList();
        // The count is written as one byte, so at most 255 rates fit; 256 would wrap to 0.
        if (rates.size() > 0xFF) {
            throw new IllegalArgumentException("Too many currency rates: " + rates.size());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No length prefixes are written, so field boundaries depend on each value having its
        // fixed width.
        out.write(openShiftParam.getUnp());
        out.write(openShiftParam.getCashRegisterId());
        out.write(openShiftParam.getDate());
        // write(int) keeps only the low 8 bits, hence the check above.
        out.write(rates.size());
        for (BinaryCurrencyRate rate : rates) {
            writeRate(out, rate);
        }
        execute(CommandConst.AVQ_CMD_SHIFT_OPEN, out.toByteArray());
    }

    /**
     * Reply: one byte, non-zero when a shift is open.
     */
    @Override
    public boolean isShiftOpened() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Null content sends the command with no data.
        byte[] data = execute(CommandConst.AVQ_CMD_GET_SHIFT_STATUS, null);
        // An empty reply fails here with IOException rather than an index error.
        checkLength(data, 1);
        return data[0] != 0;
    }

    @Override
    public void addChequeHeader(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        execute(CommandConst.AVQ_CMD_WRITE_RECEIPT_HEAD, data);
    }

    @Override
    public void addChequeBody(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        execute(CommandConst.AVQ_CMD_WRITE_RECEIPT_DATA, data);
    }

    /**
     * Reply: the id the token gave the finished cheque.
     */
    @Override
    public byte[] addChequeTotals(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return execute(CommandConst.AVQ_CMD_WRITE_RECEIPT_TOTAL, data);
    }

    /**
     * SIGN_INIT, the data in SIGN_UPDATE parts of at most 1024 bytes, then SIGN_FINAL, whose reply
     * is the signature.
     */
    @Override
    public synchronized SignResult sign(byte[] cheque) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Each call starts over with SIGN_INIT. The monitor is held through all three steps, and
        // every command of this object passes through the synchronized execute, so none can slip
        // in between.
        execute(CommandConst.AVQ_CMD_SIGN_INIT, null);
        // An empty cheque sends no SIGN_UPDATE, only INIT and FINAL.
        for (int pos = 0; pos < cheque.length; pos += SIGN_CHUNK_LENGTH) {
            // The last part may be shorter: pos 2048 of a 2500-byte cheque gives end 2500, which
            // is 452 bytes.
            int end = Math.min(cheque.length, pos + SIGN_CHUNK_LENGTH);
            execute(CommandConst.AVQ_CMD_SIGN_UPDATE, Arrays.copyOfRange(cheque, pos, end));
        }
        return new SignResult(execute(CommandConst.AVQ_CMD_SIGN_FINAL, null));
    }

    /**
     * Reply: 4-byte number.
     */
    @Override
    public long getNextChequeNumber() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Only the first 4 bytes are read, unsigned, so the result lies in 0..4294967295. Extra
        // bytes are ignored.
        return readNumber(execute(CommandConst.AVQ_CMD_GET_NEXT_RECEIPT_NUMBER, null), 4);
    }

    @Override
    public List<BinaryAmount> getBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readAmounts(execute(CommandConst.AVQ_CMD_GET_SHIFT_BALANCE, null));
    }

    @Override
    public List<BinaryAmount> getOutcomeBalance() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readAmounts(execute(CommandConst.AVQ_CMD_GET_TOTAL_PAY, null));
    }

    /**
     * Reply: the X report as the token encodes it.
     */
    @Override
    public byte[] xReport() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return execute(CommandConst.AVQ_CMD_GET_XREPORT, null);
    }

    @Override
    public byte[] xReportEx() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return execute(CommandConst.AVQ_CMD_GET_XREPORT_EX, null);
    }

    /**
     * Request: the close date. Reply: the Z report as a queued document.
     */
    @Override
    public ITokenDocument closeShift(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readDocument(execute(CommandConst.AVQ_CMD_SHIFT_CLOSE, data));
    }

    @Override
    public ITokenDocument closeShiftEx(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readDocument(execute(CommandConst.AVQ_CMD_SHIFT_CLOSE_EX, data));
    }

    /**
     * Request: the label attribute id, then the label bytes.
     */
    @Override
    public void setLabel(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The attribute id goes in as a single byte ahead of the label.
        out.write(CommandConst.AVQ_ATTR_LABEL);
        out.write(data);
        execute(CommandConst.AVQ_CMD_SET_DEV_ATTR, out.toByteArray());
    }

    @Override
    public byte[] getLastChequeId() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return execute(CommandConst.AVQ_CMD_GET_RECEIPT_CODE, null);
    }

    /**
     * Request: the currency. Reply: currency, unscaled value, scale, units.
     */
    @Override
    public BinaryCurrencyRate getRate(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] reply = execute(CommandConst.AVQ_CMD_GET_CURRENCY_RATE, data);
        // Fixed layout: currency at 0..3, unscaled value at 3..7, scale at 7..11, units at 11..15.
        // Bytes past 15 are ignored.
        checkLength(reply, 15);
        return new BinaryCurrencyRate(Arrays.copyOfRange(reply, 0, 3),
                Arrays.copyOfRange(reply, 3, 7),
                Arrays.copyOfRange(reply, 7, 11),
                Arrays.copyOfRange(reply, 11, 15));
    }

    /**
     * Request: currency, sum, number of corrections, sum of corrections.
     */
    @Override
    public void registerSaleCancellation(CancellationParam cancellationParam) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fields are written raw and without lengths, in this order.
        out.write(cancellationParam.getAmount().getCurrency());
        out.write(cancellationParam.getAmount().getValue());
        out.write(cancellationParam.getCorrectionsCount());
        out.write(cancellationParam.getCorrectionsSum());
        execute(CommandConst.AVQ_CMD_DO_SALE_CANCEL, out.toByteArray());
    }

    @Override
    public void registerSaleCorrection(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        execute(CommandConst.AVQ_CMD_DO_SALE_CORRECTION, data);
    }

    /**
     * Request: the currency. Reply: the 6-byte sum of cash for it.
     */
    @Override
    public byte[] getCashIn(byte[] data) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return execute(CommandConst.AVQ_CMD_GET_TOTAL_TRADE, data);
    }

    /**
     * Reply: 4-byte number of signatures made.
     */
    @Override
    public long getSignCounter() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return readNumber(execute(CommandConst.AVQ_CMD_GET_SIGN_INFO, null), 4);
    }

    /**
     * Reply: the token certificate, DER.
     */
    @Override
    public byte[] getCertificate() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return execute(CommandConst.AVQ_CMD_GET_CERT, null);
    }

    /**
     * Request: the new PIN bytes; the session must be logged in with the PUK.
     */
    @Override
    public void changePin(String pin) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // getBytes() uses the default charset. In an ASCII-compatible one, "1234" becomes 31 32 33
        // 34.
        execute(CommandConst.AVQ_CMD_INIT_USER_PIN, pin.getBytes());
    }

    /**
     * Reply: blob document, blob signature.
     */
    @Override
    public TimeSyncData generateTimeSync() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Blobs are read in reply order; any bytes after the signature are ignored.
        Reader reader = new Reader(execute(CommandConst.AVQ_CMD_GENERATE_SYNC_REQUEST, null));
        byte[] document = reader.nextBlob();
        byte[] sign = reader.nextBlob();
        return new TimeSyncData(document, sign);
    }

    /**
     * Request: blob document, blob signature, both from the server.
     */
    @Override
    public void acceptTimeSync(TimeSyncData timeSyncData) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Built directly because the content is two length-prefixed blobs, not one raw array.
        execute(new TokenPacket.Builder()
                .setCommand(CommandConst.AVQ_CMD_APPLY_SYNC_RESPONSE)
                .addContentAsBlob(timeSyncData.getDocument())
                .addContentAsBlob(timeSyncData.getSign())
                .build());
    }

    @Override
    public IHidFiscalTokenInfo getTokenInfo() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Fetches the certificate from the token on every call; nothing is cached.
        return HidFiscalTokenInfo.createFrom(getCertificate());
    }

    @Override
    public byte[] fic() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        return execute(CommandConst.AVQ_CMD_FIC, CommandConst.FIC);
    }

    /**
     * Ends the session only; the device stays open.
     */
    @Override
    public synchronized void close() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        session.close();
    }

    /**
     * Reply: 4-byte number of queued documents.
     */
    @Override
    public int getDocumentsCount() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // The cast keeps the low 32 bits, so values from 0x80000000 up read as negative.
        return (int) readNumber(execute(CommandConst.AVQ_CMD_GET_RECEIPT_COUNT, null), 4);
    }

    @Override
    public synchronized Enumeration<ITokenDocument> getDocuments() throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // Every queued document is read before the enumeration is returned.
        return Collections.enumeration(getDocuments(getDocumentsCount()));
    }

    /**
     * One GET_RECEIPT per document, the request being its 4-byte position in the queue.
     */
    @Override
    public synchronized List<ITokenDocument> getDocuments(int count) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // The count is asked for again, so a larger request is clamped to the queue size. A zero
        // or negative count gives an empty list.
        int n = Math.min(count, getDocumentsCount());
        List<ITokenDocument> documents = new ArrayList<ITokenDocument>();
        for (int i = 0; i < n; i++) {
            // Position 0 is the oldest document; i = 1 is sent as 00 00 00 01.
            documents.add(readDocument(execute(CommandConst.AVQ_CMD_GET_RECEIPT, toBytes(i, 4))));
        }
        return documents;
    }

    /**
     * Request: blob ticket body, blob server signature.
     */
    @Override
    public void remove(ITokenDocumentTicket ticket) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        execute(new TokenPacket.Builder()
                .setCommand(CommandConst.AVQ_CMD_REMOVE_RECEIPTS_EX)
                .addContentAsBlob(ticket.getRequest())
                .addContentAsBlob(ticket.getSign())
                .build());
    }

    private byte[] getAttribute(int attribute) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        // The cast keeps the low 8 bits of the attribute id.
        return execute(CommandConst.AVQ_CMD_GET_DEV_ATTR, new byte[]{(byte) attribute});
    }

    private byte[] execute(int command, byte[] content) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        TokenPacket.Builder builder = new TokenPacket.Builder().setCommand(command);
        // Null content adds nothing to the packet.
        if (content != null) {
            builder.addContent(content);
        }
        return execute(builder.build());
    }

    /**
     * Sends the packet and splits the reply into status and data.
     */
    private synchronized byte[] execute(TokenPacket packet) throws IOException, FiscalTokenException, DeviceNotConnectedException {
        byte[] reply = session.send(packet);
        // Replies shorter than 2 bytes have no status to read.
        if (reply == null || reply.length < 2) {
            throw new IOException("Invalid token reply to command " + Integer.toHexString(packet.getCommand()));
        }
        // Big-endian: bytes 01 02 give 0x0102 = 258.
        int status = (int) readNumber(reply, 2);
        if (status != STATUS_OK) {
            throw new FiscalTokenException(status);
        }
        // Returns a copy without the status; a reply of exactly 2 bytes gives an empty array.
        return Arrays.copyOfRange(reply, 2, reply.length);
    }

    private static void writeRate(ByteArrayOutputStream out, BinaryCurrencyRate rate) throws IOException {
        out.write(rate.getCurrency());
        out.write(rate.getUnscaledValue());
        out.write(rate.getScale());
        out.write(rate.getUnits());
    }

    /**
     * Layout: 1-byte count, then count times a 3-byte currency and a 6-byte sum.
     */
    private static List<BinaryAmount> readAmounts(byte[] data) throws IOException {
        Reader reader = new Reader(data);
        // The count is one byte (0..255) and each entry takes 9 bytes, so two entries need 19
        // bytes in all.
        int count = (int) reader.nextNumber(1);
        List<BinaryAmount> amounts = new ArrayList<BinaryAmount>();
        for (int i = 0; i < count; i++) {
            byte[] currency = reader.next(3);
            byte[] value = reader.next(6);
            amounts.add(new BinaryAmount(currency, value));
        }
        return amounts;
    }

    /**
     * An empty document blob means the token has no body for it; getDocument then returns null.
     */
    private static ITokenDocument readDocument(byte[] data) throws IOException {
        Reader reader = new Reader(data);
        // The field order is fixed; a reply that ends early fails in Reader with IOException.
        byte[] id = reader.nextBlob();
        long counter = reader.nextNumber(4);
        byte[] document = reader.nextBlob();
        byte[] sign = reader.nextBlob();
        // The empty-to-null rule applies only to the document; id and sign may be empty arrays.
        return new TokenDocument(id, document.length > 0 ? document : null, sign, counter);
    }

    /**
     * Up to 7 bytes always give a non-negative value. 8 bytes may come out negative, and any
     * further bytes push the first ones out.
     */
    private static long readNumber(byte[] data, int length) throws IOException {
        checkLength(data, length);
        long value = 0;
        for (int i = 0; i < length; i++) {
            // The mask stops sign extension: byte 0x9C adds 156, not -100.
            value = (value << 8) | (data[i] & 0xFF);
        }
        return value;
    }

    private static long toNumber(byte[] data) throws IOException {
        // An empty array gives 0.
        return readNumber(data, data.length);
    }

    private static String toText(byte[] data) {
        int len = data.length;
        // Only trailing zero bytes are cut, so 41 00 42 00 keeps the inner zero.
        while (len > 0 && data[len - 1] == 0) {
            len--;
        }
        // Empty or all-zero data gives null, not an empty string.
        return len > 0 ? new String(data, 0, len) : null;
    }

    private static byte[] toBytes(long value, int length) {
        byte[] out = new byte[length];
        // Fills from the last byte backwards, so the result is big-endian; bits beyond length
        // bytes are dropped.
        for (int i = length - 1; i >= 0; i--) {
            out[i] = (byte) value;
            value >>= 8;
        }
        return out;
    }

    private static void checkLength(byte[] data, int length) throws IOException {
        if (data.length < length) {
            throw new IOException("Token reply too short: " + data.length + " of " + length + " bytes");
        }
    }

    /**
     * Reads the fields of a reply in order.
     */
    private static final class Reader {
        private final byte[] data;
        private int pos;

        Reader(byte[] data) {
            this.data = data;
        }

        byte[] next(int length) throws IOException {
            // Checks before copying because copyOfRange would pad a short read with zeros instead
            // of failing.
            if (length < 0 || pos + length > data.length) {
                throw new IOException("Token reply too short at " + pos);
            }
            byte[] out = Arrays.copyOfRange(data, pos, pos + length);
            pos += length;
            return out;
        }

        long nextNumber(int length) throws IOException {
            return readNumber(next(length), length);
        }

        byte[] nextBlob() throws IOException {
            byte[] len = next(2);
            // Little-endian length: 10 02 means 0x0210 = 528 bytes, and at most 65535.
            return next((len[0] & 0xFF) | (len[1] & 0xFF) << 8);
        }
    }

    /**
     * Holds the arrays as read, without copies.
     */
    private static final class TokenDocument implements ITokenDocument {
        private final byte[] id;
        private final byte[] document;
        private final byte[] sign;
        private final long counter;

        TokenDocument(byte[] id, byte[] document, byte[] sign, long counter) {
            this.id = id;
            this.document = document;
            this.sign = sign;
            this.counter = counter;
        }

        @Override
        public byte[] getId() {
            return id;
        }

        @Override
        public byte[] getDocument() {
            return document;
        }

        @Override
        public byte[] getSign() {
            return sign;
        }

        @Override
        public long getCounter() {
            return counter;
        }
    }
}
