/*
 * Supplies random bytes through the Rng interface from a SecureRandom. reset adds the given seed
 * to the generator's existing seed rather than replacing it.
 */
package by.peltelin.fiscaltoken.crypto;

import java.security.SecureRandom;

public class SecRng implements Rng {
    private SecureRandom r = new SecureRandom();
    
    @Override
    public void reset(byte[] seed) {
        r.setSeed(seed);
    }

    @Override
    public void copyTo(byte[] dest, int destPos, int length) {
        byte[] rng = new byte[length];
        r.nextBytes(rng);
        System.arraycopy(rng, 0, dest, destPos, length);
    }
    
}
