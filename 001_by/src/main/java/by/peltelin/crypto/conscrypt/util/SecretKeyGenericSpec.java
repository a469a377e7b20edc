/*
 * Carries raw key bytes and a parameter spec for SecretKeyFactoryGeneric; the bytes are cloned on
 * set and on get, so the stored array cannot be altered from outside, and null stays null.
 */
package by.peltelin.crypto.conscrypt.util;

public class SecretKeyGenericSpec implements KeyValueSpec {
	private byte[] value;
	private KeyGenParameterSpec parameterSpec;
	/**
	 * Defaults to false; the constructor leaves it unset and only the setter changes it.
	 */
	private boolean tokenPersistent;
	
	public SecretKeyGenericSpec(byte[] value, 
			KeyGenParameterSpec paramSpec) {
		setValue(value);
		parameterSpec = paramSpec;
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
