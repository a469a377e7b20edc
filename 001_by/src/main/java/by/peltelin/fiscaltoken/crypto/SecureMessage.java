/*
 * Protects messages with two keys: k0 keys Belt counter-mode encryption and k1 keys a Belt HMAC.
 * wrap adds a fresh random IV, encrypts and appends a tag, while unwrap checks the tag before
 * decrypting. init must come before either call, and setRng before wrap; clean clears both
 * contexts.
 */
package by.peltelin.fiscaltoken.crypto;

import by.peltelin.crypto.avcj.belt.BeltCTR;
import by.peltelin.crypto.avcj.belt.BeltHmac;
import by.peltelin.crypto.avcj.belt.BeltKey;

public class SecureMessage {

    private boolean ready = false;
    private Rng rng;
    private BeltCTR enc_ctx = new BeltCTR();
    private BeltHmac hmac_ctx = new BeltHmac();

    SecureMessage() {

    }

    SecureMessage(byte[] k0, byte[] k1) {
        init(k0, k1);
    }

    public void init(byte[] k0, byte[] k1) {
        BeltKey kenc = new BeltKey(k0);
        enc_ctx.init(kenc);
        // The key objects are cleaned right after use, so the raw key bytes stay only inside the
        // two contexts.
        kenc.clean();
        BeltKey khmac = new BeltKey(k1);
        hmac_ctx.init(khmac);
        khmac.clean();
        ready = true;
    }

    public void clean() {
        ready = false;
        enc_ctx.clean();
        hmac_ctx.clean();
    }

    public boolean isReady() {
        return ready;
    }

    public void setRng(Rng r) {
        this.rng = r;
    }

    // Output layout: 16-byte random IV, encrypted payload, 8-byte MAC over IV and payload.
    byte[] wrap(byte[] in, int pos, int len) {
        if (rng == null) {
            throw new IllegalStateException("Wrap wrap eror. RNG not set.");
        }
        int outlen = len + 16 + 8;
        byte[] res = new byte[outlen];

        rng.copyTo(res, 0, 16);
        System.arraycopy(in, pos, res, 16, len);
        // The counter is reset from the start of res, where the 16-byte IV was just written.
        enc_ctx.reset(res);
        enc_ctx.update(res, 16, len);
        hmac_ctx.reset();
        // The MAC covers the IV plus the ciphertext, len + 16 bytes. For example, len 10 gives 34
        // output bytes, with the tag at bytes 26 to 33.
        hmac_ctx.update(res, 0, len + 16);
        hmac_ctx.hmacCopy(res, len + 16);

        return res;
    }

    byte[] unwrap(byte[] in, int pos, int len) {
        // An input of exactly 24 bytes gives an empty result; anything shorter is rejected.
        int outlen = len - 16 - 8;
        if (outlen < 0) {
            throw new IllegalArgumentException("Error. Input data to short");
        }
        hmac_ctx.reset();
        hmac_ctx.update(in, pos, len - 8);
        // The tag is verified before any decryption, so altered input never reaches the cipher.
        if (!hmac_ctx.hmacEquals(in, pos + len - 8)) {
            throw new SecurityException("Error. Message not authenticated");
        }
        byte[] res = new byte[outlen];
        System.arraycopy(in, pos + 16, res, 0, outlen);

        enc_ctx.reset(in, pos);
        enc_ctx.update(res);
        return res;
    }
}
