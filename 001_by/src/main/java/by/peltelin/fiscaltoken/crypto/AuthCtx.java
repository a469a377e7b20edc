/*
 * Contract for a stepwise password-based handshake: configure password, user id and Rng, feed each
 * peer reply to initSecContext until isDone, then read K0 and K1.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.bake.IllegalMesssageException;
import by.peltelin.crypto.avcj.bake.IncorrectPinException;

public interface AuthCtx {

    void setPass(byte[] pass);

    void setUserId(int userId);

    void setRng(Rng rng);

    byte[] initSecContext(byte[] input, int pos, int len) throws IncorrectPinException, IllegalMesssageException;

    boolean isDone();

    byte[] getK0();

    byte[] getK1();

    void clean();

}
