package by.peltelin.fiscaltoken.crypto;

/**
 * Byte source: copyTo fills a range of an array, and reset reseeds it.
 */
public interface Rng {

    void copyTo(byte[] to, int offset, int len);

    void reset(byte[] newSeed);

}
