/*
 * Holds a shared secret and a type number that SecretKeyFactoryBakeKDF turns into a derived key;
 * the secret array is cloned on the way in and on the way out, so callers cannot change the stored
 * bytes afterwards.
 */
package by.peltelin.crypto.conscrypt.util;

public class SecretKeyBakeKDFSpec implements KeyValueSpec {
	/**
	 * Only the low 8 bits of this number reach the derivation, because the factory casts it to a
	 * single byte.
	 */
	private int type;
	private byte[] value;
	private KeyGenParameterSpec parameterSpec;
	private boolean tokenPersistent;
	
	public SecretKeyBakeKDFSpec(
			byte[] _commonSecret,
			byte[] _salt,
			int _type) {
		setValue(_commonSecret);
		type = _type;	
	}
	
	public void setValue(byte[] value) {
		if (value == null) {
			this.value = null;
		} else {
			this.value = value.clone();
		}
	}

	public byte[] getValue() {
		return (value != null) ? value.clone() : null;
	}
	
	public int getType() {
		return type;
	}
	
	public void setParameterSpec(KeyGenParameterSpec parameterSpec) {
		this.parameterSpec = parameterSpec;
	}
	
	public KeyGenParameterSpec getParameterSpec() {
		return this.parameterSpec;
	}
	
	public boolean isTokenPersistent() {
		return this.tokenPersistent;
	}
	
	public void setTokenPersistent(boolean tokenPersistent) {
		this.tokenPersistent = tokenPersistent;
	}
}
