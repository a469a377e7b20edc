package by.peltelin.crypto.avcj.utils;

/**
 * Convert functions
 */
public class IntsBytesCvt
{
	/**
	 * Copy bytes[] to int[] in little-endian order.
	 */
	public static final void copyBytesToInts(byte[] src, int[] dst)
	{
		for (int i = 0; i < dst.length; ++i)
		{
			dst[i] = (src[i * 4] & 0xff) |
					 ((src[i * 4 + 1] & 0xff) << 8) |
					 ((src[i * 4 + 2] & 0xff) << 16) |
					 (src[i * 4 + 3] << 24);
		}
	}
	
	/**
	 * Copy bytes[] to int[] in little-endian order.
	 */
	public static final void copyBytesToInts(byte[] src, int[] dst, int srcOfs, int len)
	{
		// len counts ints, not bytes; src must hold at least srcOfs + 4 * len bytes.
		for (int i = 0; i < len; ++i)
		{
			dst[i] = (src[i * 4 + srcOfs] & 0xff) |
					 ((src[i * 4 + srcOfs + 1] & 0xff) << 8) |
					 ((src[i * 4 + srcOfs + 2] & 0xff) << 16) |
					 (src[i * 4 + srcOfs + 3] << 24);
		}
	}
	
	/**
	 * Copy int[] to bytes[] in little-endian order.
	 * Size of destination must be greather than or equal:
	 * with size of src * 4.
	 */
	public static final void copyIntsToBytes(int[] src, byte[] dst)
	{
		// dst must hold at least 4 * src.length bytes or an ArrayIndexOutOfBoundsException is
		// thrown.
		for (int i = 0; i < src.length; ++i)
		{
			int n = src[i];
			dst[i * 4] = (byte) n;
			dst[i * 4 + 1] = (byte) (n >> 8);
			dst[i * 4 + 2] = (byte) (n >> 16);
			dst[i * 4 + 3] = (byte) (n >> 24);
		}
	}
	
	/**
	 * Copy len bytes of int[] to bytes[] in little-endian order.
	 * Size of destination must be greather than or equal len.
	 */
	public static final void copyIntsToBytes(int[] src, byte[] dst, int len)
	{
		copyIntsToBytes(src, dst, 0, len);
	}

	/**
	 * Copy len bytes of int[] to bytes[] in little-endian order from position destPos.
	 * Size of destination must be greather than or equal: len + destPos.
	 */
	public static final void copyIntsToBytes(int[] src, byte[] dst, int destPos, int len)
	{
		int i;
		// len counts bytes here; whole ints are written first, e.g. len 10 writes two full ints,
		// then two bytes of the third.
		for (i = 0; i < len / 4; ++i)
		{
			int n = src[i];
			dst[i * 4 + destPos] = (byte) n;
			dst[i * 4 + destPos + 1] = (byte) (n >> 8);
			dst[i * 4 + destPos + 2] = (byte) (n >> 16);
			dst[i * 4 + destPos + 3] = (byte) (n >> 24);
		}
		
		// When len is a multiple of four there is no partial int, and src[i] is not read, so src
		// may be exactly len / 4 ints long.
		if (i * 4 == len)
		{
			return;
		}
		
		int n = src[i];
		if (i * 4 < len)
		{
			dst[i * 4 + destPos] = (byte) n;
		}
		
		// At most three trailing bytes remain, so the fourth byte of a partial int is never
		// written.
		if (i * 4 + 1 < len)
		{
			dst[i * 4 + destPos + 1] = (byte) (n >> 8);
		}
		if (i * 4 + 2 < len)
		{
			dst[i * 4 + destPos + 2] = (byte) (n >> 16);
		}		
	}

	/**
	 * Convert bytes[] to int, from inOff position in in[], LittleEndian.
	 */
	public static final int bytesToInt(byte[] in, int inOff)
	{
		// Each byte is masked after shifting so sign extension from negative bytes cannot spill
		// into higher bytes.
		return 	(in[inOff + 3] << 24) & 0xff000000 |
				(in[inOff + 2] << 16) & 0x00ff0000 |
				(in[inOff + 1] << 8) & 0x0000ff00 |
				in[inOff] & 0xff;
	}
	
	/**
	 * Copy int to bytes[], from dst[] at dstOff position, LittleEndian.
	 */
	public static final void copyIntToBytes(int src, byte[] dst, int dstOff)
	{
		dst[dstOff + 3] = (byte) ((src) >>> 24);
		dst[dstOff + 2] = (byte) ((src) >>> 16);
		dst[dstOff + 1] = (byte) ((src) >>> 8);
		dst[dstOff] = (byte) (src);
	}
}
// end IntsBytesCvt.java
