/*
 * Runs the handshake from the other side, using BpaceB. It opens with an empty sub-command 0
 * frame, then answers the peer's M0 with M1 and the peer's M2 with M3, and finally checks the
 * peer's M4 without sending anything. State moves through T0DONE, M1DONE and M3DONE to DONE. K0
 * and K1 are readable only in DONE. setPass and clean restart from INIT.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;
import by.peltelin.crypto.avcj.bake.bpace.BpaceB;
import by.peltelin.crypto.math.PrimeField;

class AuthCtxTermV2 implements AuthCtx {

    enum States {
        INIT, T0DONE, M1DONE, M3DONE, DONE
    }

    private BpaceCtx ctx = new BpaceCtx();
    private AuthMsgFmt authMsgFmt = new AuthMsgFmt(128);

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
        userId = (byte) uId;
    }

    @Override
    public byte[] initSecContext(byte[] inputBuf, int offset, int len) throws IncorrectPinException, IllegalMesssageException {
        if (state == States.DONE) {
            throw new IllegalStateException();
        }

        byte[] res;
        switch (state){
            case INIT:
                // The opening frame is only the three header bytes: userId, 0, 0.
                LoginCmd lCmd = new LoginCmd(userId, (byte) 0, new byte[0]);
                state = States.T0DONE;
                return lCmd.getData();

            case T0DONE:
                // Only a one-byte reply equal to 2 passes, so unwrapM0 receives the empty range
                // after that byte.
                if(len != 1 || inputBuf[offset] != 2) {
                    throw new IllegalMesssageException("Error. Wrong Auth protocol.");
                }
                res = authMsgFmt.wrapM1(ctx.getMsgM1(authMsgFmt.unwrapM0(inputBuf, offset+1, len-1)));
                if(res != null) {
                    lCmd = new LoginCmd(userId, (byte) 1, res);
                    state = States.M1DONE;
                    return lCmd.getData();
                }
                break;
            case M1DONE:
                // The reply is split as 16 + 32 + 32 bytes without a length check here.
                res = authMsgFmt.wrapM3(ctx.getMsgM3(authMsgFmt.unwrapM2(inputBuf, offset, len)));
                if(res != null) {
                    lCmd = new LoginCmd(userId, (byte) 3, res);
                    state = States.M3DONE;
                    return lCmd.getData();
                }
                break;
            case M3DONE:
                // State becomes DONE only if checkM4 returns without throwing; otherwise it stays
                // M3DONE.
                ctx.checkM4(authMsgFmt.unwrapM4(inputBuf, offset, len));
                state = States.DONE;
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

    private class BpaceCtx extends BpaceB {

        private Rng rng;

        BpaceCtx() {
            super();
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
