package by.peltelin.crypto.avcj.belt;

import java.util.Arrays;

/** 
 * Sigma transforms built on the BelT block encryption.
 */
class BeltSigma
{
	/**
	 * Writes Sigma1 of the 16-word input into out[0..3].
	 */
	public static final void S1(int[] in, int[] out)
	{
		// Only words 8..15 of the input are read before the encryption; the first twelve words are
		// not read directly.
		int[] tmp = {in[8], in[9], in[10], in[11]};
		
		tmp[0] ^= in[12];
		tmp[1] ^= in[13];
		tmp[2] ^= in[14];
		tmp[3] ^= in[15];
		
		out[0] = tmp[0];
		out[1] = tmp[1];
		out[2] = tmp[2];
		out[3] = tmp[3];
		
		// out was filled with the XOR before this call so that, once tmp is encrypted under the
		// input words as key, out[0..3] ends up as the XOR of the plain and encrypted values.
		BeltBlock.enc(tmp, in);
		
		out[0] ^= tmp[0];
		out[1] ^= tmp[1];
		out[2] ^= tmp[2];
		out[3] ^= tmp[3];
		
		Arrays.fill(tmp, 0);
	}
	
	/**
	 * Writes Sigma2 of the 16-word input into out[0..7], using the Sigma1 result out1.
	 */
	public static final void S2(int[] in, int[] out1, int[] out)
	{
		// Words 0..3 come from the Sigma1 result; words 4..7 are overwritten below, so only
		// out1[0..3] matter.
		int[] key1 = Arrays.copyOf(out1, 8);
		int[] key2 = new int[8];
		int[] tmp = new int[4];
		
		key2[0] = ~key1[0];
		key2[1] = ~key1[1];
		key2[2] = ~key1[2];
		key2[3] = ~key1[3];
		
		key1[4] = in[12];
		key1[5] = in[13];
		key1[6] = in[14];
		key1[7] = in[15];
		
		key2[4] = in[8];
		key2[5] = in[9];
		key2[6] = in[10];
		key2[7] = in[11];

		out[0] = in[0];
		out[1] = in[1];
		out[2] = in[2];
		out[3] = in[3];
		out[4] = in[4];
		out[5] = in[5];
		out[6] = in[6];
		out[7] = in[7];
		
		tmp[0] = in[4];
		tmp[1] = in[5];
		tmp[2] = in[6];
		tmp[3] = in[7];
		
		// The first half of out is encrypted in place under key1; out[4..7] is unaffected by this
		// call because tmp holds its own copy of in[4..7].
		BeltBlock.enc(out, key1);
		out[0] ^= in[0];
		out[1] ^= in[1];
		out[2] ^= in[2];
		out[3] ^= in[3];
		
		// The second half is encrypted under key2, whose first four words are the bitwise
		// complement of key1's first four words.
		BeltBlock.enc(tmp, key2);
		tmp[0] ^= in[4];
		tmp[1] ^= in[5];
		tmp[2] ^= in[6];
		tmp[3] ^= in[7];
		
		out[4] = tmp[0];
		out[5] = tmp[1];
		out[6] = tmp[2];
		out[7] = tmp[3];
		
		Arrays.fill(key2, 0);
		Arrays.fill(tmp, 0);
	}
}
// end BeltSigma.java
