/*
 * Derives a secret key from a SecretKeyBakeKDFSpec by feeding the spec's secret and then one byte
 * taken from its type into the BAKE_KDF message digest, and wraps the digest output in a
 * SecretKeyGeneric. Only generation is supported; the other factory operations throw.
 */
package by.peltelin.crypto.conscrypt.util;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public class SecretKeyFactoryBakeKDF extends SecretKeyFactorySpi{

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keyspec)
			throws InvalidKeySpecException {
		
		SecretKey result;
		if(!(keyspec instanceof SecretKeyBakeKDFSpec))
			throw new InvalidKeySpecException("Support only SecretKeyGenericSpec");
		SecretKeyBakeKDFSpec skSpec = (SecretKeyBakeKDFSpec) keyspec;
		
		try {
			// The cast keeps only the low 8 bits, so type 257 yields the byte 0x01, the same as
			// type 1.
			byte[] ind = new byte[] {(byte) skSpec.getType()};		
			MessageDigest md = MessageDigest.getInstance("BAKE_KDF");
			md.update(skSpec.getValue());
			md.update("".getBytes());
			md.update(ind);
			byte[] res = md.digest();
			result = new SecretKeyGeneric(res);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = null;
		}
				
		return result;
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey secretkey, @SuppressWarnings("rawtypes") Class class1) throws InvalidKeySpecException {
		throw new UnsupportedOperationException();
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey secretkey) throws InvalidKeyException {
		throw new UnsupportedOperationException();
	}
}
