/*
 * Declares block-wise translation from an input range to an output offset, with a block size for
 * each direction.
 */
package by.peltelin.fiscal.asn1.util.encoders;

public interface Translator
{
    int getEncodedBlockSize();

    int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

    int getDecodedBlockSize();

    int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
