/*
 * Makes Bign key pairs on a token through native code. initialize(AlgorithmParameterSpec, ...)
 * turns the token settings into library, label, slot and password strings, and generateKeyPair
 * then joins them into a native parameter string. The public key and the private key of the result
 * wrap the same OpenSSLKey.
 */
package by.peltelin.crypto.conscrypt;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class OpenSSLBignKeyPairGenerator extends KeyPairGeneratorSpi  {

    String libType;
    String algType;
    /**
     * Either "" or ",slot_id=<n>", so it can be added directly after the label.
     */
    String slotId;
    String label;
    String pwd;

    boolean initialized;

    @Override
    public KeyPair generateKeyPair() {
        // For example, library L, label K and slot 2 give "pkcs11_attrs:prov=L,
        // label=K,slot_id=2". If initialize(AlgorithmParameterSpec, ...) was never called, the
        // null fields appear as "null".
        String paramsSpec = "pkcs11_attrs:prov="+libType+", label="+label+slotId;
        long pkey = NativeCrypto.PKEY_Gen_Pair(paramsSpec, algType, pwd, "");
        final OpenSSLKey key = new OpenSSLKey(pkey);


        return new KeyPair(new OpenSSLBignPublicKey(key),
                new OpenSSLBignPrivateKey(key));
    }

    @Override
    public void initialize(int keysize, SecureRandom random) {
        initialized = false;
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof OpenSSLAvAlgorithmParameter)) {
            throw new InvalidAlgorithmParameterException("Only OpenSSLAvAlgorithmParametr supported");
        }
        OpenSSLAvAlgorithmParameter myParams = (OpenSSLAvAlgorithmParameter) params;

        // libType and label are assigned before the password check, so a call rejected for a
        // missing password still replaces them.
        libType = myParams.getLibraryType();

        algType = "stb-bign";
        label = myParams.getLabel();


        // An empty or null password is refused; otherwise it is sent with a "pkcs11_password:"
        // prefix.
        if (myParams.getPassword()!= null && myParams.getPassword().length() > 0 ) {
            pwd = "pkcs11_password:" + myParams.getPassword();
        }
        else{
            throw new InvalidAlgorithmParameterException("Token password is required");
        }

        initialized = true;

        if (myParams.getSlotId()>=0)
            slotId = ",slot_id="+myParams.getSlotId();
        else
            slotId = "";
    }

}
