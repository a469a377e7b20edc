/*
 * Builds a SecretKeyGeneric directly from the raw bytes of a SecretKeyGenericSpec, with no
 * derivation step; any other spec type is rejected with InvalidKeySpecException.
 */
package by.peltelin.crypto.conscrypt.util;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public class SecretKeyFactoryGeneric extends SecretKeyFactorySpi {

	@Override
	protected SecretKey engineGenerateSecret(KeySpec keyspec)
			throws InvalidKeySpecException {
	
		SecretKey result;
		if(!(keyspec instanceof SecretKeyGenericSpec))
			throw new InvalidKeySpecException("Support only SecretKeyGenericSpec");
		SecretKeyGenericSpec skSpec = (SecretKeyGenericSpec) keyspec;
		
		// getValue returns a clone, so the key receives its own array rather than the one held by
		// the spec; a null value is passed on as null.
		result = new SecretKeyGeneric(skSpec.getValue());
		return result;
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey secretkey, @SuppressWarnings("rawtypes") Class class1) throws InvalidKeySpecException {
		// Key specs cannot be extracted from a key; such calls fail with an unchecked exception.
		throw new UnsupportedOperationException();
	}

	@Override
	protected SecretKey engineTranslateKey(SecretKey secretkey) throws InvalidKeyException {
		throw new UnsupportedOperationException();
	}

}
