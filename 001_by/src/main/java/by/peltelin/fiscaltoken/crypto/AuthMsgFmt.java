/*
 * Converts the handshake message objects to and from byte arrays with fixed field widths derived
 * from the level in bits. Y_SIZE is level/8 and V_SIZE is level/4, while T_SIZE is fixed at 8
 * bytes, giving 16, 32 and 8 bytes at level 128. The wrap methods lay fields end to end, and the
 * unwrap methods cut them back out of a buffer range. Some unwrap methods check the length before
 * cutting.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.bpace.MsgM0;
import by.peltelin.crypto.avcj.bake.bpace.MsgM1;
import by.peltelin.crypto.avcj.bake.bpace.MsgM2;
import by.peltelin.crypto.avcj.bake.bpace.MsgM3;
import by.peltelin.crypto.avcj.bake.bpace.MsgM4;

import java.util.Arrays;

class AuthMsgFmt {

    private int level;
    private int Y_SIZE;
    private int V_SIZE;
    private int T_SIZE;

    AuthMsgFmt(int l) {
        level = l;
        Y_SIZE = level/8;
        V_SIZE = level/4;
        T_SIZE = 8;
    }

    final byte[] wrapM0(MsgM0 m0) throws IllegalMesssageException {
        // M0 consists only of the hello bytes.
        return m0.getHelloA();
    }

    final MsgM0 unwrapM0(byte[] b)throws IllegalMesssageException {
        return unwrapM0(b, 0, b.length);
    }

    final MsgM0 unwrapM0(byte[] b, int pos, int len)throws IllegalMesssageException {
        return new MsgM0(Arrays.copyOfRange(b, pos, pos + len));
    }

    final byte[] wrapM1(MsgM1 m1) {
        // Arrays.copyOf cuts Yb to Y_SIZE or pads it with zeros up to Y_SIZE.
        return Arrays.copyOf(m1.getYb(), Y_SIZE);
    }

    final MsgM1 unwrapM1(byte[] b) throws IllegalMesssageException {
        return unwrapM1(b, 0, b.length);
    }

    MsgM1 unwrapM1(byte[] b, int pos, int len) throws IllegalMesssageException {
        if (len != Y_SIZE) {
            throw new IllegalMesssageException(
                    "Incorrect M1 Length. Excpected:" + Y_SIZE + " real:" + len + ".");
        }
        // The first component of the resulting MsgM1 is always empty.
        return new MsgM1(new byte[0], Arrays.copyOfRange(b, pos, pos + len));
    }

    byte[] wrapM2(MsgM2 m2) throws IllegalMesssageException {
        // Layout is Ya | VaX | VaY, 16 + 32 + 32 = 80 bytes at level 128; a shorter component
        // leaves zeros at the end of its slot.
        byte[] authData = new byte[Y_SIZE + 2 * V_SIZE];
        System.arraycopy(m2.getYa(), 0, authData, 0, m2.getYa().length);
        System.arraycopy(m2.getVaX(), 0, authData, Y_SIZE, m2.getVaX().length);
        System.arraycopy(m2.getVaY(), 0, authData, Y_SIZE + V_SIZE, m2.getVaY().length);
        return authData;
    }

    final MsgM2 unwrapM2(byte[] b) throws IllegalMesssageException {
        return unwrapM2(b, 0, b.length);
    }

    final MsgM2 unwrapM2(byte[] b, int pos, int len) throws IllegalMesssageException {
        // There is no length check: Arrays.copyOfRange pads with zeros past the end of b, and
        // throws if a start offset lies beyond it.
        byte[] yA = Arrays.copyOfRange(b, pos, pos + Y_SIZE);
        byte[] vAx = Arrays.copyOfRange(b, pos + Y_SIZE, pos + Y_SIZE + V_SIZE);
        byte[] vAy = Arrays.copyOfRange(b, pos + Y_SIZE + V_SIZE, pos + Y_SIZE + V_SIZE + V_SIZE);
        return new MsgM2(yA, vAx, vAy);
    }


    final byte[] wrapM3(MsgM3 m3) {
        // Layout is VbX | VbY | Tb, 32 + 32 + 8 = 72 bytes at level 128.
        byte[] res = new byte[2 * V_SIZE + T_SIZE];
        System.arraycopy(m3.getVbX(), 0, res, 0, m3.getVbX().length);
        System.arraycopy(m3.getVbY(), 0, res, V_SIZE, m3.getVbY().length);
        System.arraycopy(m3.getTb(), 0, res, 2 * V_SIZE, m3.getTb().length);
        return res;
    }

    final MsgM3 unwrapM3(byte[] b) throws IllegalMesssageException {
        return unwrapM3(b, 0, b.length);
    }

    final MsgM3 unwrapM3(byte[] b, int pos, int len) throws IllegalMesssageException {
        // level/2 + 8 equals 2 * V_SIZE + T_SIZE, i.e. 72 bytes at level 128.
        if (len != level/2 + 8) {
            throw new IllegalMesssageException(
                "Incorrect M3 Length. Excpected:" + (level/2 + 8) + " real:" + len + ".");
        }
        if (b.length < pos+len) {
            throw new IllegalMesssageException(
                    "Input buffer to short. Excpected:" + (pos+len) + " real:" + b.length + ".");
        }
        byte[] VbX = Arrays.copyOfRange(b, pos, pos + V_SIZE);
        byte[] VbY = Arrays.copyOfRange(b, pos + V_SIZE, pos + V_SIZE + V_SIZE);
        byte[] Tb = Arrays.copyOfRange(b, pos + V_SIZE + V_SIZE, pos + V_SIZE + V_SIZE + T_SIZE);
        return new MsgM3(VbX, VbY, Tb);
    }

    final byte[] wrapM4(MsgM4 m4) throws IllegalMesssageException {
        return m4.getTa();
    }

    final MsgM4 unwrapM4(byte[] b) throws IllegalMesssageException {
        return unwrapM4(b, 0, b.length);
    }

    final MsgM4 unwrapM4(byte[] b, int pos, int len)throws IllegalMesssageException {
        // The whole range becomes M4 with no size check.
        return new MsgM4(Arrays.copyOfRange(b, pos, pos + len));
    }
}

// level size 128,
// y=16
// v=32
// t=8
