package by.peltelin.crypto.conscrypt.util;

import java.security.spec.KeySpec;

/**
 * A key specification given by the key value itself.
 */
public interface KeyValueSpec extends KeySpec {
}
