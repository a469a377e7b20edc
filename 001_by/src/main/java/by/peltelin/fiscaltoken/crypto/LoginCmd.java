/*
 * Frames login data as [userId][subCmd][length][authData], with the length in one byte. One
 * constructor builds a frame from parts and the other copies an existing frame from a buffer
 * range. Example: a 16-byte M1 gives a 19-byte frame.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;

class LoginCmd {

    private byte userId;
    private byte subCmd;
    private byte[] data;

    LoginCmd(int uId, byte sub, byte[] m) throws IllegalMesssageException {
        int mlen = m.length;
        // The length must fit the single length byte, so at most 255 bytes are allowed.
        if (mlen > 0xFF) {
            throw new IllegalMesssageException(
                    "Error. Can't make login command. The authData is too long " + mlen + " bytes.");
        }

        userId = (byte) uId;
        subCmd = sub;
        data = new byte[mlen + 3];
        data[0] = (byte) uId;
        data[1] = sub;
        data[2] = (byte) mlen;
        System.arraycopy(m, 0, data, 3, mlen);
    }

    LoginCmd(byte[] cmdData, int pos, int len) throws IllegalMesssageException {
        // Only the 3-byte header size is required; the length byte is not compared with len.
        if (len < 3){
            throw new IllegalMesssageException("Error. Incorrect LoginCmd Length. Excpected: more then 3, real: "
                    + len + ".");
        }
        userId = cmdData[pos];
        subCmd = cmdData[pos + 1];
        data = new byte[len];
        System.arraycopy(cmdData, pos, data, 0, len);
    }

    int getUserId() {
        return userId;
    }

    byte[] getAuthData() {

        // Returns every byte after the 3-byte header.
        byte[] res = new byte[data.length - 3];
        System.arraycopy(data, 3, res, 0, data.length - 3);
        return res;
    }

    byte[] getData() {
        return data;
    }

}
