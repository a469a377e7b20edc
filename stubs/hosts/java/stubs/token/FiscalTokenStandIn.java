package stubs.token;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceB;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.math.PrimeField;
import by.peltelin.fiscaltoken.crypto.AuthCtxParams;
import by.peltelin.fiscaltoken.crypto.SecCtxTerm;
import by.peltelin.fiscaltoken.crypto.SecRng;

import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the USB fiscal token (VID 0x28A1, PID 0x0A01): a UsbDevice with one HID interface
 * (interrupt OUT 0x01, IN 0x81, 64-byte reports) put into Robolectric's shadow UsbManager with
 * permission granted; ShadowTokenUsbConnection hands the transfers of its UsbDeviceConnection to
 * this object. So the project's AndroidBackend, AndroidHidDevice, U2FCommunicator, U2FSender,
 * TokenSession, SecureMessage and HidFiscalToken all run against it.
 * <p>
 * Layers, as the driver sends them:
 * <ul>
 * <li>U2FHID on channel 0x00000100: init report channel(4) cmd(1) length(2, big-endian) data(57),
 * continuation reports channel(4) seq(1) data(59); cmd 0xC0 carries a token frame, 0x81 (ping)
 * is echoed, others get the U2FHID error 0xBF.</li>
 * <li>Token frame: version 1, command, session id (4 bytes; FF FF FF FF before a session), content.
 * 0x34 opens a session and answers length(1) sid; 0x35 closes it; 0x36 is the login.</li>
 * <li>Login (BPACE, STB 34.101.66, with the project's BpaceB as side B, the curve of
 * AuthCtxParams and empty hellos): each request is user(1) sub-command(1) length(1) data; role 2
 * logs in with the PIN, role 1 with the PUK. Sub 0 (M0) is answered with M1 = Yb (16 bytes), sub 2
 * (M2) with M3 = VbX VbY Tb (72 bytes), sub 4 (M4 = Ta) with nothing; each answer is length(1)
 * data. Every M2 takes a try, a checked M4 gives the tries back; with no tries left the login gets
 * an empty answer.</li>
 * <li>After the login the session's content is secured with the keys K0, K1 (the project's
 * SecureMessage, reached through SecCtxTerm): requests arrive as IV(16) belt-CTR data MAC(8),
 * answers go out as the session id(4) followed by the same wrapping.</li>
 * <li>Commands and their answers: see FiscalMemory.</li>
 * </ul>
 * Attach it with {@link #attach(Context)} (the test class needs
 * {@code @Config(shadows = ShadowTokenUsbConnection.class)}); {@link #detach(Context)} unplugs it.
 */
public final class FiscalTokenStandIn {

    public static final int VENDOR_ID = 0x28A1;
    public static final int PRODUCT_ID = 0x0A01;

    private static final int CHANNEL = 0x100;
    private static final int CMD_TOKEN = 0xC0;
    private static final int CMD_PING = 0x81;
    private static final int CMD_ERROR = 0xBF;
    private static final int REPORT = 64;
    private static final byte[] GUEST_SID = {-1, -1, -1, -1};

    private static final Map<String, FiscalTokenStandIn> ATTACHED = new ConcurrentHashMap<>();
    private static int devices;

    /** What the token is issued with. */
    public static final class Profile {
        public String serialNumber = "FT0A0100017";
        public String unp = "191234567";
        public String organization = "ООО \"Тестовая торговля\"";
        public String cashRegisterId = "310000123";
        public String pin = "123456";
        public String puk = "12345678";
        public int tries = 10;
        public String label = "";
        public String revision = "1.12.500";
        public TokenCertificate.Issuer issuer;
    }

    final UsbDevice device;
    final FiscalMemory memory;
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Deque<byte[]> reports = new ArrayDeque<>();
    private ByteArrayOutputStream message;
    private int messageCommand;
    private int messageLength;
    private int nextSequence;
    private int lastSid;
    private boolean attached;

    private FiscalTokenStandIn(Profile profile) {
        if (profile.issuer == null) {
            profile.issuer = new TokenCertificate.Issuer("Stand-in CA", "Test CA of the fiscal token stand-in");
        }
        memory = new FiscalMemory(profile);
        device = usbDevice(profile.serialNumber);
    }

    /** Plugs a new token with the default profile into the UsbManager of the context. */
    public static FiscalTokenStandIn attach(Context context) {
        return attach(context, new Profile());
    }

    public static FiscalTokenStandIn attach(Context context, Profile profile) {
        FiscalTokenStandIn token = new FiscalTokenStandIn(profile);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        token.attached = true;
        ATTACHED.put(token.device.getDeviceName(), token);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(token.device, true);
        return token;
    }

    /** Unplugs the token: it leaves the device list and its transfers fail. */
    public void detach(Context context) {
        synchronized (this) {
            attached = false;
        }
        ATTACHED.remove(device.getDeviceName(), this);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).removeUsbDevice(device);
    }

    static FiscalTokenStandIn attachedAs(String deviceName) {
        return deviceName != null ? ATTACHED.get(deviceName) : null;
    }

    public byte[] getCertificate() {
        return memory.certificate();
    }

    /** Moves the token's own clock, as time passing would. */
    public synchronized void advanceClock(long millis) {
        memory.advanceClock(millis);
    }

    synchronized boolean isAttached() {
        return attached;
    }

    // ---- USB ----

    /**
     * A transfer of the host: OUT takes one report, IN gives the next report of the answer (or
     * fails as a timeout when there is none).
     */
    synchronized int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        if (!attached) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            byte[] report = reports.poll();
            if (report == null) {
                return -1;
            }
            int n = Math.min(length, report.length);
            System.arraycopy(report, 0, buffer, offset, n);
            return n;
        }
        receive(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    private void receive(byte[] report) {
        // Only channel 0x100 is served. Reports on any other channel get no answer, including the
        // U2FHID broadcast channel 0xFFFFFFFF, so a U2FHID INIT (0x86) cannot allocate a channel
        // here; on the INIT command itself, see the default case below.
        if (report.length < 5 || readInt(report, 0) != CHANNEL) {
            return;
        }
        if (message == null) {
            if (report.length < 7 || (report[4] & 0x80) == 0) {
                answer(CMD_ERROR, new byte[]{0x04}); // invalid sequence
                return;
            }
            messageCommand = report[4] & 0xFF;
            messageLength = ((report[5] & 0xFF) << 8) | (report[6] & 0xFF);
            message = new ByteArrayOutputStream();
            nextSequence = 0;
            message.write(report, 7, Math.min(report.length - 7, messageLength));
        } else {
            if ((report[4] & 0xFF) != (nextSequence++ & 0xFF)) {
                message = null;
                answer(CMD_ERROR, new byte[]{0x04});
                return;
            }
            message.write(report, 5, Math.min(report.length - 5, messageLength - message.size()));
        }
        if (message.size() >= messageLength) {
            byte[] request = message.toByteArray();
            message = null;
            switch (messageCommand) {
                case CMD_TOKEN:
                    answer(CMD_TOKEN, frame(request));
                    break;
                case CMD_PING:
                    answer(CMD_PING, request);
                    break;
                default:
                    answer(CMD_ERROR, new byte[]{0x01}); // invalid command
                    break;
            }
        }
    }

    private void answer(int command, byte[] data) {
        int pos = Math.min(data.length, REPORT - 7);
        byte[] first = new byte[REPORT];
        putInt(first, 0, CHANNEL);
        first[4] = (byte) command;
        first[5] = (byte) (data.length >> 8);
        first[6] = (byte) data.length;
        System.arraycopy(data, 0, first, 7, pos);
        reports.add(first);
        for (int seq = 0; pos < data.length; seq++) {
            int n = Math.min(data.length - pos, REPORT - 5);
            byte[] next = new byte[REPORT];
            putInt(next, 0, CHANNEL);
            next[4] = (byte) seq;
            System.arraycopy(data, pos, next, 5, n);
            reports.add(next);
            pos += n;
        }
    }

    // ---- token frames and sessions ----

    private static final class Session {
        final byte[] sid;
        int role = FiscalMemory.ROLE_GUEST;
        SecureContext secure;
        BpaceB login;
        int loginRole;
        int loginStep;

        Session(byte[] sid) {
            this.sid = sid;
        }
    }

    /** The token side of SecureMessage: the same keys wrap and unwrap both ways. */
    private static final class SecureContext extends SecCtxTerm {
        SecureContext(byte[] k0, byte[] k1) {
            setRng(new SecRng());
            initSmCtx(k0, k1);
        }
    }

    private byte[] frame(byte[] request) {
        if (request.length < 6 || request[0] != 1) {
            return status(FiscalMemory.ERR_FORMAT);
        }
        int command = request[1] & 0xFF;
        byte[] sid = Arrays.copyOfRange(request, 2, 6);
        byte[] content = Arrays.copyOfRange(request, 6, request.length);
        if (command == 0x34) {
            if (!Arrays.equals(sid, GUEST_SID)) {
                return status(FiscalMemory.ERR_SESSION);
            }
            byte[] newSid = new byte[4];
            putInt(newSid, 0, ++lastSid);
            sessions.put(lastSid, new Session(newSid));
            byte[] reply = new byte[5];
            reply[0] = 4;
            System.arraycopy(newSid, 0, reply, 1, 4);
            return reply;
        }
        Session session = sessions.get(readInt(sid, 0));
        if (session == null) {
            return status(FiscalMemory.ERR_SESSION);
        }
        if (command == 0x35) {
            sessions.remove(readInt(sid, 0));
            return reply(session, status(FiscalMemory.OK));
        }
        if (command == 0x36) {
            return session.secure == null ? login(session, content) : reply(session, status(FiscalMemory.ERR_ACCESS));
        }
        if (session.secure != null && content.length > 0) {
            try {
                content = session.secure.unwrap(content);
            } catch (RuntimeException e) {
                return reply(session, status(FiscalMemory.ERR_FORMAT));
            }
        }
        byte[] answer;
        try {
            byte[] data = memory.execute(command, content, session.role);
            answer = new byte[2 + data.length];
            System.arraycopy(data, 0, answer, 2, data.length);
        } catch (FiscalMemory.Fault fault) {
            answer = status(fault.code);
        }
        return reply(session, answer);
    }

    /** Secured sessions answer session id, then the wrapped answer. */
    private static byte[] reply(Session session, byte[] answer) {
        if (session.secure == null) {
            return answer;
        }
        byte[] wrapped = session.secure.wrap(answer);
        byte[] out = new byte[4 + wrapped.length];
        System.arraycopy(session.sid, 0, out, 0, 4);
        System.arraycopy(wrapped, 0, out, 4, wrapped.length);
        return out;
    }

    private byte[] login(Session session, byte[] request) {
        if (request.length < 3 || (request[2] & 0xFF) != request.length - 3) {
            return new byte[]{0};
        }
        int role = request[0] & 0xFF;
        int sub = request[1];
        byte[] data = Arrays.copyOfRange(request, 3, request.length);
        try {
            switch (sub) {
                case 0: {
                    String secret = role == FiscalMemory.ROLE_USER ? memory.pin : role == FiscalMemory.ROLE_ADMIN ? memory.puk : null;
                    int tries = role == FiscalMemory.ROLE_USER ? memory.pinTries : memory.pukTries;
                    if (secret == null || tries <= 0) {
                        session.login = null;
                        return new byte[]{0};
                    }
                    session.login = newBpace(secret);
                    session.loginRole = role;
                    session.loginStep = 2;
                    return withLength(session.login.getMsgM1(new MsgM0(data)).getYb());
                }
                case 2: {
                    if (session.login == null || session.loginStep != 2 || role != session.loginRole || data.length != 80) {
                        return new byte[]{0};
                    }
                    takeTry(role, false);
                    MsgM3 m3 = session.login.getMsgM3(new MsgM2(Arrays.copyOfRange(data, 0, 16),
                            Arrays.copyOfRange(data, 16, 48), Arrays.copyOfRange(data, 48, 80)));
                    session.loginStep = 4;
                    byte[] out = new byte[72];
                    System.arraycopy(m3.getVbX(), 0, out, 0, 32);
                    System.arraycopy(m3.getVbY(), 0, out, 32, 32);
                    System.arraycopy(m3.getTb(), 0, out, 64, 8);
                    return withLength(out);
                }
                case 4: {
                    if (session.login == null || session.loginStep != 4 || role != session.loginRole) {
                        return new byte[]{0};
                    }
                    BpaceB b = session.login;
                    session.login = null;
                    b.checkM4(new MsgM4(data));
                    takeTry(role, true);
                    session.secure = new SecureContext(b.getK0(), b.getK1());
                    session.role = role;
                    b.clean();
                    return new byte[]{0};
                }
                default:
                    return new byte[]{0};
            }
        } catch (IncorrectPinException | IllegalMesssageException e) {
            session.login = null;
            return new byte[]{1, 0x01};
        }
    }

    /** An M2 takes a try; a checked M4 gives them all back. */
    private void takeTry(int role, boolean giveBack) {
        if (role == FiscalMemory.ROLE_USER) {
            memory.pinTries = giveBack ? memory.maxTries : memory.pinTries - 1;
        } else {
            memory.pukTries = giveBack ? memory.maxTries : memory.pukTries - 1;
        }
    }

    private BpaceB newBpace(String secret) {
        BpaceB b = new BpaceB() {
            @Override
            public byte[] getHello() {
                return new byte[0];
            }

            @Override
            public void genRandTo(byte[] to) {
                random.nextBytes(to);
            }
        };
        b.init(new PrimeField(AuthCtxParams.curve_p_lebytes), AuthCtxParams.curve_a_lebytes,
                AuthCtxParams.curve_b_lebytes, AuthCtxParams.curve_q_lebytes);
        b.setP(secret.getBytes(StandardCharsets.US_ASCII));
        return b;
    }

    // ---- helpers ----

    private static byte[] withLength(byte[] data) {
        byte[] out = new byte[data.length + 1];
        out[0] = (byte) data.length;
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    private static byte[] status(int code) {
        return new byte[]{(byte) (code >> 8), (byte) code};
    }

    private static int readInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static UsbDevice usbDevice(String serial) {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT, 1);
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, "token", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        String name = "/dev/bus/usb/001/" + String.format("%03d", 2 + nextDevice());
        IUsbSerialReader serialReader = new IUsbSerialReader() {
            @Override
            public String getSerial(String packageName) {
                return serial;
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        return new UsbDevice.Builder(name, VENDOR_ID, PRODUCT_ID, 0, 0, 0, "stubs", "Fiscal token stand-in", "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false).build(serialReader);
    }

    private static synchronized int nextDevice() {
        return devices++ % 900;
    }
}
