/*
 * Builds a SecureRandomSpi on top of a MessageDigest named "BelPrd" or "DstuPrd". Each output
 * block is the digest of a single byte that holds the block length. Seeding is ignored, and seed
 * generation uses the same path as nextBytes.
 */
package by.peltelin.crypto.conscrypt;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandomSpi;

public class OpenSSLBelPrdRandom extends SecureRandomSpi
        implements Serializable {

    private static final long serialVersionUID = 8506210602917533860L;

    /**
     * Shared by all callers of one instance; genRandom locks on it, because MessageDigest
     * instances are not thread-safe.
     */
    private final MessageDigest md;

    private OpenSSLBelPrdRandom(String mdName) throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance(mdName);
    }

    @Override
    protected void engineSetSeed(byte[] seed) {
        // A null seed is still rejected, even though the seed value is never used.
        if (seed == null) {
            throw new NullPointerException("seed == null");
        }
        // Do nothing; the seed is ignored
    }

    /**
     * Fills the result in blocks of at most 255 bytes: for 600 bytes it digests the single bytes
     * 255, 255 and 90 and copies that many bytes from each digest. Each digest must be at least
     * reqLen bytes long, or arraycopy throws. A length of 0 returns an empty array.
     */
    private byte[] genRandom(int length) {
        byte[] res = new byte[length];
        int curPos = 0;
        while (length>0){
            int reqLen = Math.min(0xff,length);
            byte[] req = new byte[] {(byte) reqLen};
            byte[] randomPart;
            synchronized (md) {
                randomPart = md.digest(req);
            }
            System.arraycopy(randomPart, 0, res, curPos, reqLen);
            length -= reqLen;
            curPos += reqLen;
        }
        return res;
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        // A temporary array is filled first and then copied into the caller's array.
        byte[] res = genRandom(bytes.length);
        System.arraycopy(res, 0, bytes, 0, bytes.length);
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        return genRandom(numBytes);
    }

    /**
     * Named subclasses give the provider no-argument constructors, each bound to one digest name.
     */
    public static class BelPrd extends OpenSSLBelPrdRandom {
        private static final long serialVersionUID = 7891770551185632923L;
        public BelPrd() throws NoSuchAlgorithmException {
            super("BelPrd");
        }
    }

    public static class DstuPrd extends OpenSSLBelPrdRandom {
        private static final long serialVersionUID = 6720578369960700257L;
        public DstuPrd() throws NoSuchAlgorithmException {
            super("DstuPrd");
        }
    }
}
