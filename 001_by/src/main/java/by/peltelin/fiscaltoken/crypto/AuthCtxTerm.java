/*
 * Runs the handshake from the side that sends messages M0, M2 and M4. Each message comes from a
 * BpaceA subclass, is turned into bytes by AuthMsgFmt and is framed by LoginCmd with the message
 * number as sub-command. Every initSecContext call takes the peer's last reply and returns the
 * next frame, or null when there is nothing to send. States advances one step per frame sent, and
 * K0 and K1 become readable only in DONE. setPass and clean return to INIT.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceA;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;
import by.peltelin.crypto.math.PrimeField;

class AuthCtxTerm implements AuthCtx {

    enum States {
        INIT, M0DONE, M2DONE, M4DONE, DONE
    }

    private BpaceCtx ctx = new BpaceCtx();
    private AuthMsgFmt authMsgFmt = new AuthMsgFmt(128);

    /**
     * Stays at -1 until setUserId is called, which LoginCmd writes as byte 0xFF.
     */
    private byte userId = -1;

    private States state = States.INIT;

    public void setPass(byte[] pass) {
        ctx.clean();
        ctx.setP(pass);
        state = States.INIT;
    }
    public void setRng(Rng r) {
        ctx.setRng(r);
    }

    public void setUserId(int uId) {
        if (uId < 0 || uId > 255) {
            throw new IllegalArgumentException("UserId expected in 0..255 range, real:" + uId);
        }
        // The value fits in one frame byte, e.g. 200 is stored as -56 but still goes out as 0xC8.
        userId = (byte) uId;
    }

    @Override
    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws IncorrectPinException, IllegalMesssageException {
        // Once DONE, the context must be reset with clean or setPass before it can run again.
        if (state == States.DONE) {
            throw new IllegalStateException();
        }

        byte[] res;
        switch(state){
            case INIT:
                // In INIT the input range is ignored and M0 is built purely from ctx.
                res = authMsgFmt.wrapM0(ctx.getMsgM0());
                if(res != null) {
                    LoginCmd lCmd = new LoginCmd(userId, (byte) 0, res);
                    state = States.M0DONE;
                    return lCmd.getData();
                }
                break;
            case M0DONE:
                // The reply must be exactly 16 bytes (Y_SIZE at level 128), or unwrapM1 throws.
                res = authMsgFmt.wrapM2(ctx.getMsgM2(authMsgFmt.unwrapM1(inputBuf, offset, len)));
                if(res != null) {
                    LoginCmd lCmd = new LoginCmd(userId, (byte) 2, res);
                    state = States.M2DONE;
                    return lCmd.getData();
                }
                break;
            case M2DONE:
                MsgM3 m3 = authMsgFmt.unwrapM3(inputBuf, offset, len);
                MsgM4 m4 = ctx.getMsgM4(m3);
                // A null M4 means the peer's M3 did not verify, which is reported as a wrong pin.
                if (m4 == null) {
                    throw new IncorrectPinException("Error. Incorrect pin.");
                }
                res = authMsgFmt.wrapM4(m4);
                if(res != null) {
                    LoginCmd lCmd = new LoginCmd(userId, (byte) 4, res);
                    state = States.M4DONE;
                    return lCmd.getData();
                }
                break;
            case M4DONE:
                // An empty reply completes the handshake; a non-empty one leaves the state
                // unchanged and also returns null.
                if(len == 0){
                    state = States.DONE;
                }
                break;
        }
        return null;
    }

    public boolean isDone() {
        return state == States.DONE;
    }

    @Override
    public byte[] getK0() {
        if (state != States.DONE) {
            throw new IllegalStateException();
        }
        return ctx.getK0();
    }

    @Override
    public byte[] getK1() {
        if (state != States.DONE) {
            throw new IllegalStateException();
        }
        return ctx.getK1();
    }

    public void clean() {
        ctx.clean();
        state = States.INIT;
    }

    /**
     * Supplies the curve parameters from AuthCtxParams and an empty hello to BpaceA. Random bytes
     * come from rng, which is null until setRng is called.
     */
    private class BpaceCtx extends BpaceA {

        private Rng rng;

        BpaceCtx() {
           init(
                new PrimeField(AuthCtxParams.curve_p_lebytes),
                AuthCtxParams.curve_a_lebytes,
                AuthCtxParams.curve_b_lebytes,
                AuthCtxParams.curve_q_lebytes);
        }

        public void setRng(Rng r) {
            rng = r;
        }

        @Override
        public byte[] getHello() {

            return new byte[0];
        }

        @Override
        public void genRandTo(byte[] to) {
            rng.copyTo(to, 0, to.length);
        }
    }


}
