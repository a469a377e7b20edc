package by.peltelin.crypto.conscrypt.util;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters that go with a key value spec.
 */
public class KeyGenParameterSpec implements AlgorithmParameterSpec {
}
