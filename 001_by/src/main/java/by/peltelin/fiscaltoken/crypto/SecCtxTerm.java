/*
 * Runs the terminal side of a session handshake as a state machine and then protects traffic with
 * the keys it yields. The first initSecContext call returns a login command. The server's reply
 * picks an authentication context, and later replies are fed to that context until it reports
 * done. Its two keys then set up the SecureMessage behind wrap and unwrap. The password, user id
 * and RNG must be set before the second call, because they are handed to the new context at that
 * point; clean returns everything to INIT.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;

public class SecCtxTerm {

    private AuthCtx authCtx;
    byte[] pass;
    int userid = -1;
    private Rng rng;

    enum States {
        INIT, SELECT_AUTH_PROTO, AUTH_IN_PROGRESS, SECURED
    };

    private States state = States.INIT;

    public void setRng(Rng r) {
        this.rng = r;
    }

    public void setPass(byte[] p) {
        clean();
        if (pass != null) {
            java.util.Arrays.fill(pass, (byte) 0);
        }
        // Stores a copy, so zeroing it in clean never touches the caller's array.
        this.pass = p.clone();
    }

    public void setUserId(int uid) {
        this. userid = uid;
    }

    private byte[] getSelAuthProtoCmd() throws IllegalMesssageException {
        // Login command built from the user id, a zero byte and an empty payload; the same command
        // is built again to prime the chosen context.
        LoginCmd lCmd = new LoginCmd(userid, (byte)0, new byte[0]);
        return lCmd.getData();
    }

    public byte[] initSecContext(byte[] inputBuf) throws IncorrectPinException, IllegalMesssageException {
        return initSecContext(inputBuf, 0, inputBuf.length);
    }

    public byte[] initSecContext(byte[] inputBuf,  int offset, int len) throws IncorrectPinException, IllegalMesssageException {
        if (state == States.SECURED) {
            throw new IllegalStateException();
        }
        byte[] res = null;
        switch (state) {
            case INIT:
                res = getSelAuthProtoCmd();
                state = States.SELECT_AUTH_PROTO;
                break;
            case SELECT_AUTH_PROTO:
                // The reply's length selects the protocol: exactly 16 bytes selects AuthCtxTerm, a
                // single byte equal to 2 selects AuthCtxTermV2, and anything else is rejected.
                if (len == 16) {
                    authCtx = new AuthCtxTerm();
                } else if (len == 1 && inputBuf[offset] == 2) {
                    authCtx = new AuthCtxTermV2();
                } else {
                    throw new IllegalMesssageException("Error. Uncnown auth protocol.");
                }
                authCtx.setPass(pass);
                authCtx.setUserId(userid);
                authCtx.setRng(rng);
                // Primes the new context with the login command at zero length, discarding the
                // result, before the real server reply is passed in on the next line.
                authCtx.initSecContext(getSelAuthProtoCmd(), 0, 0);
                res = authCtx.initSecContext(inputBuf, offset, len);
                // On a null result the state stays SELECT_AUTH_PROTO, so the next reply is treated
                // as a protocol choice again.
                if (res != null) {
                    state = States.AUTH_IN_PROGRESS;
                }
                break;
            case AUTH_IN_PROGRESS:
                res = authCtx.initSecContext(inputBuf, offset, len);
                // When done, keys k0 and k1 go to secure messaging and the auth context is wiped.
                // Any further initSecContext call then throws IllegalStateException.
                if (authCtx.isDone()) {
                    state = States.SECURED;
                    initSmCtx(authCtx.getK0(), authCtx.getK1());
                    authCtx.clean();
                    authCtx = null;
                }
                break;
            case SECURED:
                throw new IllegalStateException();
        }
        return res;
    }

    public boolean isEstablished() {
        // Readiness comes from the message context, not from state, so it becomes false again
        // after clean.
        return smCtx.isReady();
    }

    SecureMessage smCtx = new SecureMessage();

    protected void initSmCtx(byte[] k0, byte[] k1) {
        smCtx.clean();
        smCtx.init(k0, k1);
        // The RNG is attached after init because SecureMessage.wrap refuses to run without one.
        smCtx.setRng(rng);
    }

    public byte[] wrap (byte[] in) {
        return wrap(in, 0, in.length);
    }

    public byte[] wrap (byte[] in, int pos, int len) {
        if (!smCtx.isReady()) {
            throw new IllegalStateException("Wrap error. Secure context is not initialized.");
        }
        return smCtx.wrap(in, pos, len);
    }

    public byte[] unwrap(byte[] in) {
        return unwrap(in, 0, in.length);
    }

    public byte[] unwrap(byte[] in, int pos, int len) {
        if (!smCtx.isReady()) {
            throw new IllegalStateException("Unwrap error. Secure context is not initialized.");
        }
        return smCtx.unwrap(in, pos, len);
    }

    /**
     * The password array is zeroed but kept, so setPass must be called again before a new
     * handshake.
     */
    public void clean() {
        if (authCtx != null) {
            authCtx.clean();
            authCtx = null;
        }
        smCtx.clean();
        if (pass != null) {
            java.util.Arrays.fill(pass, (byte)0);
        }
        state = States.INIT;
    }

}
