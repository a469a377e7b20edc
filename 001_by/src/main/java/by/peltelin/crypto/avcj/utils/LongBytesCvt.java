package by.peltelin.crypto.avcj.utils;

/**
 * Convert functions.
 */
public class LongBytesCvt
{
	/**
	 * Convert bytes[] to long in LittleEndian order.
	 * Bytes[] starting at position inOff.
	 * 
	 * @param in byte[] to convert
	 * @param inOff offset of bytes to convert
	 * @return long value
	 */
	public static final long bytesToLong(byte[] in, int inOff)
	{
		long l;
		
		l = IntsBytesCvt.bytesToInt(in, inOff);
		// The low half is masked because widening a negative int would set all upper 32 bits
		// before the high half is ORed in.
		l &= 0xffffffffl;
		l |= ((long)IntsBytesCvt.bytesToInt(in, inOff + 4)) << 32;
		return l;
	}
	
	/**
	 * Copy long to bytes[] in LittleEndian order.
	 * Bytes[] starting at position dstOff.
	 * 
	 * @param src long for copy
	 * @param dst byte[] for copy
	 * @param dstOff offset of bytes array for copy
	 */
	public static final void copyLongToBytes(long src, byte[] dst, int dstOff)
	{
		// The cast keeps the low 32 bits, which go to dstOff..dstOff+3, and the high half follows
		// at dstOff+4.
		IntsBytesCvt.copyIntToBytes((int) src, dst, dstOff);
		IntsBytesCvt.copyIntToBytes((int) (src >>> 32), dst, dstOff + 4);
	}
}
// end LongBytesCvt.java
