/*
 * Holds an IV and a data block for a cipher; the constructor keeps the caller's arrays, while the
 * getters return copies, or null when unset.
 */
package by.peltelin.crypto.conscrypt;

import java.security.spec.AlgorithmParameterSpec;

public class AlgorithmParameterSpecAV implements AlgorithmParameterSpec {

	private final byte[] iv, sBox;

	public AlgorithmParameterSpecAV(byte[] iv, byte[] data) {
		this.sBox = data;
		this.iv = iv;
	}

	public byte[] getData() {
		if (this.sBox == null)
			return null;
		return this.sBox.clone();
	}

	public byte[] getIV() {
		if (this.iv == null)
			return null;
		return this.iv.clone();
	}
}
// end AlgorithmParameterSpecAV.java
