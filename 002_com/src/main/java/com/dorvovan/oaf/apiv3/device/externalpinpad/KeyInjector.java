package com.dorvovan.oaf.apiv3.device.externalpinpad;

import com.dorvovan.oaf.apiv3.SdkResult;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CipherModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DecryptKeyAlgorithmEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.xinguodu.ddiinterface.Ddi;

/**
 * Loads keys that arrive encrypted under a key already in the key store: the key store decrypts
 * them with that key and keeps the clear key in the target slot, which never leaves the device.
 * Results: 0 loaded, -1 refused by the key store.
 */
class KeyInjector {

    /** A key-encrypting key at kekIdx, encrypted under the master key in slot decKeyRealIdx. */
    static int injectKek(int kekIdx, byte[] key, int keyLen, int decKeyRealIdx, DecryptKeyAlgorithmEnum algorithm) {
        // No iv is given, so the decrypt runs without CBC.
        return decryptInto(decKeyRealIdx, kekIdx, key, keyLen, null, algorithm);
    }

    /** A BSEED key at bseedIdx, encrypted under the key-encrypting key at kekIdx (CBC when iv is given). */
    static int injectBseedKey(int kekIdx, int bseedIdx, byte[] key, byte[] iv) {
        // The whole array is taken as the encrypted key (key.length). A null key throws
        // NullPointerException here, before the key store is opened.
        return decryptInto(kekIdx, bseedIdx, key, key.length, iv, DecryptKeyAlgorithmEnum.DES);
    }

    /** A GKM key at gkmIdx, encrypted under the key-encrypting key at kekIdx (CBC when iv is given). */
    static int injectGkmKey(int kekIdx, int gkmIdx, byte[] key, byte[] iv) {
        return decryptInto(kekIdx, gkmIdx, key, key.length, iv, DecryptKeyAlgorithmEnum.DES);
    }

    /** A work key for slot workKeySlot, encrypted under the key-encrypting key at kekIdx. */
    static int injectWorkKeyByKek(int kekIdx, byte[] key, int keyLen, int workKeySlot, DecryptKeyAlgorithmEnum algorithm) {
        return decryptInto(kekIdx, workKeySlot, key, keyLen, null, algorithm);
    }

    /** Session keys derived from GKM and BSEED keys are not offered by this key store. */
    static int generateSessionKey(int gkmIdx, int bseedIdx, byte[] csn, byte[] can, byte[] trnCrn, byte[] iv,
                                  WorkKeyTypeEnum keyType, int sessionKeyIdx, CipherModeEnum cipherMode, CalcModeEnum calcMode) {
        // Returns SdkResult.NotSupport without touching the key store; every argument is ignored.
        return SdkResult.NotSupport;
    }

    private static int decryptInto(int decKeyIdx, int targetIdx, byte[] key, int keyLen, byte[] iv, DecryptKeyAlgorithmEnum algorithm) {
        // The Ddi call needs an output buffer of keyLen bytes. The clear key written there is
        // never returned from this method.
        byte[] clear = new byte[keyLen];
        // The key store is opened for this one decrypt and closed again before any result is
        // returned.
        Ddi.ddi_innerkey_open();
        int ret;
        // SM4 has its own call; any other algorithm value, null included, goes through the DES
        // call.
        if (algorithm == DecryptKeyAlgorithmEnum.SM4) {
            // The flag is 1 when an iv is given (CBC) and 0 otherwise. The int[1] takes an output
            // length that is not read.
            ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0, decKeyIdx, targetIdx, (byte) (iv == null ? 0 : 1), iv, key, keyLen, clear, new int[1]);
        } else {
            ret = Ddi.ddi_innerkey_des_decrypt(0, decKeyIdx, targetIdx, iv == null ? 0 : 1, iv, key, keyLen, clear);
        }
        Ddi.ddi_innerkey_close();
        // Any nonzero key store code becomes -1, so callers cannot tell failure causes apart.
        return ret == 0 ? 0 : -1;
    }
}
