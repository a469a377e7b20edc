package com.dorvovan.oaf.apiv3.device.externalpinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.DeviceFeatures;
import com.dorvovan.oaf.apiv3.device.beep.KeyBeeper;
import com.dorvovan.oaf.apiv3.device.externalpinpad.keystore.KeyStore2;
import com.dorvovan.oaf.apiv3.device.externalpinpad.keystore.entity.KeyEntry;
import com.dorvovan.oaf.apiv3.device.pinpad.AlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CalcModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.CipherModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DecryptKeyAlgorithmEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DesKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.InputModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.MacAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.OnEpsPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.OnPinPadInputListener;
import com.dorvovan.oaf.apiv3.device.pinpad.OnSignatureListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinAlgorithmModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardClearModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardPinMaskModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinKeyboardViewModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.WorkKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrHkey;
import com.xinguodu.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Argument errors give -2. Key indexes at or above KeyUtils.defaultTimeout give -7002. Lengths
 * under 8, not a multiple of 8, or longer than the buffer give -7008. Operations an external pad
 * cannot perform give -5. Input methods return as soon as polling starts, and their listeners are
 * called later on the timer's thread, not on the caller's thread.
 */
class PinPadImpl implements PinPad {

    // 新接口
    private boolean newInterface = false;

    private Context context;

    /**
     * Read when a PIN session starts (prepareInput) or a layout is set. FIXED sends
     * ddi_pin_set_random_mode(1) and any other value sends 0. initPinPad resets it to RANDOM.
     */
    private PinKeyboardModeEnum keyboardMode;
    /**
     * Decides what the clear key does during PIN entry. BACKSPACE drops one character and reports
     * key 8. Anything else empties the buffer and reports -2. setPinKeyboardClearMode also pushes
     * the choice to the driver.
     */
    private PinKeyboardClearModeEnum clearMode;
    /**
     * Used only when PinControl drives the keypad and the properties file yields mode 0; its
     * ordinal then becomes the PinControl pin mode. initPinPad does not reset it, so it stays null
     * until setPinKeyboardViewMode is called, which leaves pin mode 0.
     */
    private PinKeyboardViewModeEnum viewMode;
    /**
     * With VISIBLE, the PinControl path redraws the asterisk count after each digit, backspace or
     * clear. initPinPad resets it to INVISIBLE.
     */
    private PinKeyboardPinMaskModeEnum pinMaskMode;

    /**
     * Shared algorithm selector. DES and SM4 choose the crypto path, DUKPT redirects MAC and PIN
     * block calls, and AES changes only the codes sent by dukptCipherKeyInject.
     */
    private AlgorithmModeEnum algorithmMode = AlgorithmModeEnum.DES;
    /**
     * ECB or CBC for the native crypto calls; cipherCode turns it into 0 or 1. The half-key DES
     * path and the old-firmware paths ignore it.
     */
    private CipherModeEnum cipherMode = CipherModeEnum.ECB;
    /**
     * One-shot initialization vector. Most methods that read it set it back to null afterwards,
     * even in ECB where it may be unused, so it must be supplied again before the next CBC call.
     * dukptCipherKeyInject is the exception: when it finds iv null or ECB active, it stores a zero
     * vector here, and later CBC calls then use that vector.
     */
    private byte[] iv;

    /**
     * Remembered by initExternalPinPadComm(CommInterface) so a later initPinPad(EXTERNAL) can
     * build its ExternalPinPad over the same channel.
     */
    private CommInterface commInterface = null;
    /**
     * Null until initPinPad(EXTERNAL) or one of the initExternalPinPadComm overloads creates it.
     * The external-only methods, such as isExistExtPinPad, externalPinPadGetSn and
     * inputPinExternal, use it directly, so one of those init calls must run first.
     */
    private ExternalPinPad externalPinPad;
    /**
     * Routes every key and crypto call: EXTERNAL goes to externalPinPad and anything else to the
     * native Ddi functions. Starts as INTERNAL.
     */
    private PinPadTypeEnum padType;

    /**
     * Created for each PIN session by prepareInput when the device supports PinControl and no
     * custom layout is set. stopPinInput closes it but keeps the reference.
     */
    private PinControl pinControl = null;

    /**
     * True after setPinpadLayout or setPinpadSecureKeyEntryLayout succeeds. It makes the next
     * session poll ddi_pin_input_press instead of reading PinControl events. stopPinInput clears
     * it, so a layout covers a single PIN session and must be set again for the next one.
     */
    private boolean layoutSet;
    /**
     * Non-null while a session polls. Both stop methods cancel it and set it to null, and
     * isInputting and inputText test it to refuse a second session.
     */
    private Timer inputTimer;
    /**
     * Set by startPinInput and startSecurePinInput. It is not cleared when a session ends on its
     * own, only by cancelInput and inputText, which is why isInputting pairs it with inputTimer.
     */
    private PinInputCallback pendingCallback;
    /**
     * Characters entered in the current session; startKeyInput and prepareInput recreate it. In
     * the PinControl path it holds one 0x2A per digit, so only its length carries meaning there.
     */
    private AutoIncreaseBuffer pinBuffer;
    /**
     * Built lazily by playKeyTone the first time a tone is needed on a device that supports key
     * beeps.
     */
    private KeyBeeper keyBeeper;

    /**
     * Wrapper installed by inputPinExternal. It sets this field to null after passing on a result,
     * so a non-null value means an external PIN entry is still pending.
     */
    private OnPinPadInputListener extInputListener;

    /**
     * Link between a polling task and the public input method that started it. onResult is called
     * once when the session ends. onKey is called for each key with 0x2A for a masked digit, 8 for
     * backspace, -2 for a full clear, or the raw key byte in the driver path.
     */
    interface PinInputCallback {
        void onResult(int resultCode);

        void onKey(byte key);
    }

    /**
     * Kept so cancelLoadKey can stop a load started by loadKeyByCom.
     */
    private KeyLoader keyLoader;

    /**
     * Number of hex characters per key component, set by initPinPadSecureKeyEntry to 16, 32 or 48.
     * It is the required input length in inputSecureKeyComponent and is halved in
     * writeSecureEntryKey.
     */
    private int secureKeyLength = 32;
    /**
     * Logical master key index that writeSecureEntryKey records; set by initPinPadSecureKeyEntry.
     */
    private int secureKeyIndex = 0;


    /**
     * Reads the firmware generation once, so newInterface cannot change during the object's
     * lifetime. The object starts in internal mode without creating an external pad.
     */
    PinPadImpl(Context context) {
        this.context = context;

        newInterface = KeyUtils.isNewFirmware();
        LogUtils.debug("{}", newInterface ? "supportNewInterface" : "not supportNewInterface");
        // KeyUtils.defaultTimeout is logged here as the maximum master key index. Every key method
        // in this class uses it the same way, as the exclusive upper bound for key indexes.
        LogUtils.debug("max mKey idx {}", KeyUtils.defaultTimeout);

        // 默认为内部密码键盘
        padType = PinPadTypeEnum.INTERNAL;
    }


    /**
     * Resets per-session state (layout flag, keyboard, clear and mask modes) and selects the pad
     * type; viewMode, algorithm, cipher mode and iv keep their values. For EXTERNAL, an
     * ExternalPinPad is built only if none exists, over the remembered commInterface when one was
     * given, so an earlier initExternalPinPadComm choice is kept. Returns -2 for null and 0 for
     * any other value.
     */
    @Override
    public int initPinPad(PinPadTypeEnum padTypeEnum) {

        if (padTypeEnum == null) return -2;

        layoutSet = false;
        keyboardMode = PinKeyboardModeEnum.RANDOM;
        clearMode = PinKeyboardClearModeEnum.CLEAR;
        pinMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;

        padType = padTypeEnum;
        if (padType == PinPadTypeEnum.EXTERNAL && externalPinPad == null) {
            if (commInterface != null) {
                externalPinPad = new ExternalPinPad(commInterface);
            } else {
                externalPinPad = new ExternalPinPad();
            }
        }

        return 0;
    }


    /**
     * Replaces any existing external pad and stores the channel, even when it is null, for later
     * initPinPad calls. padType is not changed, so initPinPad(EXTERNAL) is still needed to route
     * calls to this pad.
     */
    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            externalPinPad = new ExternalPinPad(commInterface);
        } else {
            externalPinPad = new ExternalPinPad();
        }
        this.commInterface = commInterface;
        return 0;
    }


    /**
     * Builds the external pad over the given serial port. Unlike the CommInterface overload, it
     * does not update commInterface.
     */
    @Override
    public int initExternalPinPadComm(int serialPort, SerialCfgEntity serialCfgEntity) {

        externalPinPad = new ExternalPinPad(serialPort, serialCfgEntity);

        return 0;

    }


    /**
     * Maps the algorithm and key length to the native algorithm code.
     */
    private byte algorithmCode(AlgorithmModeEnum algorithmMode, int len) {
        // Example: DES with len 8 gives 0, len 16 gives 1 and len 24 gives 2. SM4 gives 3 for any
        // length. Modes without a case, such as DUKPT or AES, stay at 0.
        byte mode = 0;
        switch (algorithmMode) {
            case DES:
                if (len == 8) mode = 0;
                else if (len == 16) mode = 1;
                else mode = 2;
                break;
            case SM4:
                mode = 3;
                break;
        }
        return mode;
    }

    /**
     * Maps the cipher mode to the native mode code.
     */
    private byte cipherCode(CipherModeEnum cipherMode) {
        // ECB maps to 0 and CBC to 1; any other mode also yields 0.
        byte code = 0;
        switch (cipherMode) {
            case ECB:
                code = 0;
                break;
            case CBC:
                code = 1;
                break;
        }
        return code;
    }

    /**
     * Stores a plaintext master key at logical index mKeyIdx. Checks run in order: arguments (-2),
     * index bound (-7002), then length (-7008). External pads receive exactly the first mKeyLen
     * bytes. Internally, old firmware injects into the slot that KeyUtils.getRealIndex computes.
     * New firmware writes slot mKeyIdx directly, with an algorithm code derived from algorithmMode
     * and the length. In both cases a KeyEntry is saved so later lookups can find the slot
     * actually used.
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] mkey, int mKeyLen) {
        if (mkey != null && mkey.length > 0 && mKeyIdx >= 0 && mKeyLen >= 0) {

            if (mKeyIdx >= KeyUtils.defaultTimeout) return -7002;

            // Example: mKeyLen 16 with a 24-byte array passes. 12 fails because 12 % 8 is 4, and 8
            // fails when the array holds only 6 bytes.
            if (mKeyLen > mkey.length || mKeyLen < 8 || (mKeyLen % 8 > 0))
                return -7008;
            if (padType == PinPadTypeEnum.EXTERNAL) {
                int result = (externalPinPad.updateMasterKey(mKeyIdx, Arrays.copyOf(mkey, mKeyLen)));
                LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", mKeyIdx, result);
                return result;
            }

            try {

                if (!newInterface) {
                    // The old native calls have no SM4 variant, so SM4 is refused with -1 before
                    // anything is opened.
                    if (algorithmMode == AlgorithmModeEnum.SM4) return -1;
                    // Key type 0 for an 8-byte key and 1 for any longer key. It selects the slot
                    // range that KeyUtils.getRealIndex returns.
                    int type = mKeyLen == 8 ? 0 : 1;

                    int ret = Ddi.ddi_innerkey_open();
                    if (ret != 0) {
                        LogUtils.debug("ddi_innerkey_open {}", ret);
                        return -1;
                    }
                    int realMkeyIdx = KeyUtils.getRealIndex(0, type, mKeyIdx);
                    LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, realMkeyIdx);
                    // The key session is closed before the result is checked, so it is released on
                    // both outcomes.
                    ret = Ddi.ddi_innerkey_inject(0, realMkeyIdx, mkey);
                    Ddi.ddi_innerkey_close();
                    if (ret == 0) {
                        // The entry maps the logical index to the slot actually written.
                        // Cipher-key loading, work-key loading and encryption look it up later by
                        // logical index.
                        KeyStore2 store = new KeyStore2();
                        store.save(new KeyEntry(mKeyIdx, realMkeyIdx, 0));
                        store.close();
                        return 0;

                    } else return -1;
                }

                int ret = Ddi.ddi_innerkey_open();
                if (ret != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", ret);
                    return -1;
                }
                // New firmware addresses the slot by the logical index itself. For example, a
                // 16-byte DES key is sent with algorithm code 1.
                ret = Ddi.ddi_innerkey_update_mk(algorithmCode(algorithmMode, mKeyLen), mKeyIdx, mkey, mKeyLen);

                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    KeyStore2 store = new KeyStore2();
                    // On new firmware the logical and real index are the same number.
                    store.save(new KeyEntry(mKeyIdx, mKeyIdx, 0));
                    store.close();
                    return 0;
                } else return -1;

            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                // The catch also covers NoSuchMethodError and UnsatisfiedLinkError, so a native
                // library that lacks a function reports -1 instead of ending the process.
                e.printStackTrace();
                return -1;
            }


        } else return -2;
    }

    /**
     * Loads a master key that arrives encrypted under an already stored master key keyIdx, and
     * places the result at mKeyIdx. External pads decrypt it themselves using algorithmMode.
     * Internally the decrypting key must be known. KeyStore2 is asked first. On new firmware, a
     * key present in hardware but absent from the store is adopted into the store; otherwise the
     * result is -7001. Decryption and storage then run in the firmware, and on success an entry
     * for mKeyIdx is saved.
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] cipherKey, int keyLen, int keyIdx) {

        try {
            if (cipherKey != null && cipherKey.length > 0 && mKeyIdx >= 0 && keyIdx >= 0) {
                // Index checks come before the length check, so a call with both errors reports
                // -7002.
                if (mKeyIdx >= KeyUtils.defaultTimeout || keyIdx >= KeyUtils.defaultTimeout)
                    return -7002;
                if (keyLen < 8 || (keyLen % 8 > 0) || keyLen > cipherKey.length)
                    return -7008;

                LogUtils.debug("writeMKey cipher keyLen {}", keyLen);

                if (padType == PinPadTypeEnum.EXTERNAL) {

                    int result = externalPinPad.updateEncryptedMasterKey(mKeyIdx, Arrays.copyOf(
                            cipherKey, keyLen), keyIdx, algorithmMode);
                    return result;
                } else {

                    KeyStore2 store = new KeyStore2();
                    KeyEntry keyEntry = store.find(keyIdx);
                    if (keyEntry == null) {
                        // Recovery for keys that the store does not list. If the hardware reports
                        // slot keyIdx occupied (check returns 0), an entry with equal logical and
                        // real index is saved and used.
                        if (newInterface) {
                            Ddi.ddi_innerkey_open();
                            int ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                            Ddi.ddi_innerkey_close();
                            if (ret != 0) {
                                store.close();
                                return -7001;
                            } else {
                                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                                keyEntry = new KeyEntry(keyIdx, keyIdx, 0);
                                store.save(keyEntry);

                            }

                        } else {
                            // Old firmware has no key check call, so an unknown decrypting key is
                            // reported as absent.
                            store.close();
                            return -7001;
                        }
                    }

                    if (!newInterface) {
                        // As in the plaintext path, SM4 is not possible on old firmware.
                        if (algorithmMode == AlgorithmModeEnum.SM4) return -1;

                        byte[] decryptKey = new byte[keyLen];
                        // The slot range for the new key follows its length: 8 bytes gives type 0,
                        // and 16 or 24 bytes gives type 1.
                        int keyType = keyLen == 8 ? 0 : 1;
                        LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", keyIdx, keyEntry.getRealIndex());
                        Ddi.ddi_innerkey_open();
                        // The decrypting key's area comes from its stored key type: 1 stays 1 and
                        // any other value becomes 0.
                        int ret = Ddi.ddi_innerkey_decrypt(keyEntry.getKeyType() == 1 ? 1 : 0, keyEntry.
                                getRealIndex(), keyLen, cipherKey, decryptKey);
                        if (ret == 0) {
                            int realKeyIdx = KeyUtils.getRealIndex(0, keyType, mKeyIdx);
                            LogUtils.debug("writeMKey mKeyRealIdx {}", realKeyIdx);
                            // Called only after a successful decrypt and within the same open
                            // session. The new entry is saved only if this injection also
                            // succeeds.
                            ret = Ddi.ddi_innerkey_ioctl_tkey_inject(0, realKeyIdx);
                            if (ret == 0) {
                                store.save(new KeyEntry(mKeyIdx, realKeyIdx, 0));
                            }
                        }
                        Ddi.ddi_innerkey_close();
                        store.close();
                        if (ret == 0) return 0;
                        else return -1;
                    }

                    byte[] decryptKey = new byte[keyLen];
                    int plainLen[] = new int[1];
                    int ret = -1;

                    Ddi.ddi_innerkey_open();
                    // Only DES and SM4 have cases; for any other mode ret stays -1 and the call
                    // reports -1. Both cases clear iv after use.
                    switch (algorithmMode) {
                        case DES:
                            // Decrypts under the stored key's real slot into target slot mKeyIdx,
                            // in area 0, with cipherCode(cipherMode) and iv taken from the
                            // caller's settings.
                            ret = Ddi.ddi_innerkey_des_decrypt(0, keyEntry.getRealIndex(), mKeyIdx, cipherCode(cipherMode), iv, cipherKey, keyLen, decryptKey);
                            iv = null;
                            break;
                        case SM4:
                            ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0, keyEntry.getRealIndex(), mKeyIdx, cipherCode(cipherMode), iv, cipherKey, keyLen, decryptKey, plainLen);
                            iv = null;
                            break;
                    }


                    if (ret == 0) {

                        // New firmware stores logical index mKeyIdx in slot mKeyIdx.
                        store.save(new KeyEntry(mKeyIdx, mKeyIdx, 0));
                        store.close();
                    }
                    Ddi.ddi_innerkey_close();
                    if (ret == 0) return 0;
                    else return -1;
                }

            } else return -2;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Loads a key-encryption key at mKeyIdx, decrypted under master key keyIdx with the algorithm
     * dkaEnum. The two indexes must differ, external pads return -5 and old firmware returns -1.
     * keyIdx is resolved with the same store-then-hardware lookup as writeMKey. The injection
     * itself is delegated to KeyInjector.injectKek with the decrypting key's real slot.
     */
    @Override
    public int writeKek(int mKeyIdx, byte[] mkey, int mKeyLen, int keyIdx, DecryptKeyAlgorithmEnum dkaEnum) {
        try {
            if (mkey != null && mkey.length > 0 && mKeyIdx >= 0 && keyIdx >= 0) {
                // Loading a key under itself is refused: equal indexes give -7002, like
                // out-of-range ones.
                if (mKeyIdx >= KeyUtils.defaultTimeout || keyIdx >= KeyUtils.defaultTimeout || mKeyIdx == keyIdx)
                    return -7002;
                if (mKeyLen < 8 || mKeyLen % 8 > 0 || mKeyLen > mkey.length)
                    return -7008;

                LogUtils.debug("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                        mKeyIdx, mKeyLen, keyIdx, dkaEnum);

                if (padType == PinPadTypeEnum.EXTERNAL) {
                    return -5;

                } else {
                    KeyStore2 store = new KeyStore2();
                    KeyEntry keyEntry = store.find(keyIdx);
                    if (keyEntry == null) {
                        if (newInterface) {
                            Ddi.ddi_innerkey_open();
                            int ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                            Ddi.ddi_innerkey_close();
                            if (ret != 0) {
                                store.close();
                                return -7001;
                            } else {
                                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                                keyEntry = new KeyEntry(keyIdx, keyIdx, 0);
                                store.save(keyEntry);

                            }

                        } else {
                            store.close();
                            return -7001;
                        }
                    }

                    if (!newInterface) {
                        LogUtils.error("不支持新接口");
                        return -1;
                    }

                    // On success the KEK is recorded at its logical index like a master key; a
                    // non-zero result gives -1.
                    if (KeyInjector.injectKek(mKeyIdx, mkey, mKeyLen, keyEntry.getRealIndex(), dkaEnum) == 0) {
                        store.save(new KeyEntry(mKeyIdx, mKeyIdx, 0));
                        store.close();
                    } else return -1;

                }


            } else return -2;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

        // Reached only after a successful injection; every other path has already returned.
        return 0;
    }

    /**
     * Loads a base-seed key at mKeyIdx, encrypted under key keyIdx, and passes iv through. Unlike
     * writeKek, it neither consults KeyStore2 nor checks the firmware flag.
     * KeyInjector.injectBseedKey receives the raw indexes, and its result is returned unchanged.
     * iv is cleared afterwards whatever the result.
     */
    @Override
    public int writeBseedKey(int mKeyIdx, byte[] mkey, int mKeyLen, int keyIdx) {
        try {
            if (mkey != null && mkey.length > 0 && mKeyIdx >= 0 && keyIdx >= 0) {
                if (mKeyIdx >= KeyUtils.defaultTimeout || keyIdx >= KeyUtils.defaultTimeout || mKeyIdx == keyIdx)
                    return -7002;
                if (mKeyLen < 8 || (mKeyLen % 8 > 0) || mKeyLen > mkey.length)
                    return -7008;
                LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}",
                        mKeyIdx, mKeyLen, keyIdx);


                if (padType == PinPadTypeEnum.EXTERNAL) {
                    return -5;

                } else {
                    // Argument order: the decrypting index keyIdx comes first, then the target
                    // mKeyIdx.
                    int ret = KeyInjector.injectBseedKey(keyIdx, mKeyIdx, mkey, iv);
                    iv = null;
                    return ret;
                }


            } else return -2;


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same flow as writeBseedKey for a GKM key. After the index and length checks, an external pad
     * gets -5. Otherwise KeyInjector.injectGkmKey is called with keyIdx first, its result is
     * returned as is, and iv is cleared.
     */
    @Override
    public int writeGkmKey(int mKeyIdx, byte[] mkey, int mKeyLen, int keyIdx) {
        try {
            if (mkey != null && mkey.length > 0 && mKeyIdx >= 0 && keyIdx >= 0) {
                if (mKeyIdx >= KeyUtils.defaultTimeout || keyIdx >= KeyUtils.defaultTimeout || mKeyIdx == keyIdx)
                    return -7002;

                if (mKeyLen < 8 || (mKeyLen % 8 > 0) || mKeyLen > mkey.length)
                    return -7008;
                LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}",
                        mKeyIdx, mKeyLen, keyIdx);
                if (padType == PinPadTypeEnum.EXTERNAL) {
                    return -5;

                } else {
                    int ret = KeyInjector.injectGkmKey(keyIdx, mKeyIdx, mkey, iv);
                    iv = null;
                    return ret;
                }

            } else return -2;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Derives a session key into slot secretKeyIdx from the GKM key, the base-seed key and the
     * csn, can and trnCrn inputs. All of this runs inside KeyInjector.generateSessionKey with the
     * current cipherMode and iv. Null arrays or a negative index give -2. bseedKeyIndexIn is
     * checked only for being non-negative, not against the index bound.
     */
    @Override
    public int generateSessionKey(int secretKeyIdx, WorkKeyTypeEnum tkeyTypeEnum, byte[] csn, byte[] can, byte[] trnCrn,
                                  int gkmKeyIndex, int bseedKeyIndexIn, CalcModeEnum calMode) {

        if (csn != null && can != null && trnCrn != null && tkeyTypeEnum != null &&
                secretKeyIdx >= 0 && gkmKeyIndex >= 0 && bseedKeyIndexIn >= 0) {

            try {
                if (cipherMode == null || calMode == null) return -2;
                // Input sizes are fixed: csn and can must be 8 bytes and trnCrn 16. For example, a
                // 12-byte trnCrn fails here with -7008 even when every other check passed.
                if (csn.length == 8 && can.length == 8 && trnCrn.length == 16) {
                    if (secretKeyIdx >= KeyUtils.defaultTimeout || gkmKeyIndex >= KeyUtils.defaultTimeout)
                        return -7002;


                    LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}",
                            secretKeyIdx, tkeyTypeEnum, gkmKeyIndex, bseedKeyIndexIn);
                    LogUtils.debug("csn:{} can:{} trnCrn:{}", ByteUtils.byteArray2HexString(csn),
                            ByteUtils.byteArray2HexString(can), ByteUtils.byteArray2HexString(trnCrn));
                    LogUtils.debug("CipherMode:{} CalcMode:{}", cipherMode, calMode);

                    if (padType == PinPadTypeEnum.EXTERNAL) {
                        return -5;

                    } else {
                        // The derivation's result code is returned unchanged, and iv is cleared
                        // regardless.
                        int ret = KeyInjector.generateSessionKey(gkmKeyIndex, bseedKeyIndexIn, csn, can, trnCrn, iv,
                                tkeyTypeEnum, secretKeyIdx, cipherMode, calMode);
                        iv = null;
                        return ret;
                    }

                } else return -7008;

            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return -1;
            }

        } else return -2;

    }

    /**
     * Loads a master key encrypted under a transport key. The transport index is limited to 0..9
     * rather than the usual bound. External pads receive only the trimmed cipher text and the
     * target index, not traKeyIdx. Internally ddi_innerkey_update_mk_cipher decrypts and stores in
     * one call, using the algorithm code, cipher mode and iv from the current settings. The entry
     * is then saved with equal logical and real index.
     */
    @Override
    public int writeMkeyByTek(int mKeyIdx, byte[] cipherkey, int mKeyLen, int traKeyIdx) {
        try {
            if (cipherkey != null && cipherkey.length > 0 && mKeyIdx >= 0 && traKeyIdx >= 0) {
                if (mKeyIdx >= KeyUtils.defaultTimeout || traKeyIdx > 9)
                    return -7002;
                if (mKeyLen < 8 || (mKeyLen % 8 > 0) || mKeyLen > cipherkey.length)
                    return -7008;


                if (padType == PinPadTypeEnum.EXTERNAL) {
                    return externalPinPad.updateMasterKeyEx(mKeyIdx, Arrays.copyOf(
                            cipherkey, mKeyLen));

                } else {

                    Ddi.ddi_innerkey_open();
                    // Indexes are narrowed to byte for the native call, and the scratch array of
                    // mKeyLen bytes is not read afterwards.
                    int ret = Ddi.ddi_innerkey_update_mk_cipher(algorithmCode(algorithmMode, mKeyLen),
                            (byte) traKeyIdx, (byte) mKeyIdx, cipherCode(cipherMode),
                            iv, cipherkey, mKeyLen, (byte) 0, new byte[mKeyLen]);
                    iv = null;
                    Ddi.ddi_innerkey_close();

                    if (ret == 0) {
                        KeyStore2 store = new KeyStore2();
                        store.save(new KeyEntry(mKeyIdx, mKeyIdx, 0));
                        store.close();
                        return 0;

                    } else return -1;
                }


            } else return -2;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Passes remote key loading data straight to the pinpad device without argument checks. The
     * algorithm becomes mode 0 for DES and 3 for SM4; other modes also send 0. A non-negative
     * result from ddi_pinpad_loadmkdata is returned as is, so the caller gets that value rather
     * than 0. Any negative result becomes -1. The device is closed before the result is examined.
     */
    @Override
    public int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum algorithm,
                                     int remKeyB1, int remKeyB2, int remKeyB3,
                                     byte[] addData, int len) {

        int handle[] = new int[1];
        // If the device cannot be opened, -1 is returned before any data is sent.
        int ret = Ddi.ddi_pinpad_opendevice(0, handle);
        if (ret != 0) return -1;

        int mode = 0;

        switch (algorithm) {

            case DES:
                mode = 0;
                break;
            case SM4:
                mode = 3;
                break;
        }

        int alen = Ddi.ddi_pinpad_loadmkdata(handle[0], remKeyB1, (byte) mode, mKeyIdx, remKeyB2, remKeyB3, len, addData);
        Ddi.ddi_pinpad_closedevice(0, handle);

        if (alen < 0) return -1;
        else return alen;
    }


    /**
     * Starts a key download over a communication port through KeyLoader and tells the loader
     * whether SM4 is active. Negative arguments give -2. The loader's codes are translated: 0
     * stays 0, -2 becomes -3, -3 becomes -7004 and anything else -1. The loader stays in keyLoader
     * so cancelLoadKey can reach it.
     */
    @Override
    public int loadKeyByCom(int mKeyIdx, int comIdx) {
        if (mKeyIdx < 0 || comIdx < 0) return -2;

        try {

            // Each call builds a new loader, replacing any previous one.
            keyLoader = new KeyLoader(algorithmMode == AlgorithmModeEnum.SM4);
            int r = keyLoader.loadKey(0, comIdx);

            if (r == 0) return 0;
            else if (r == -2) return -3;
            else if (r == -3) return -7004;
            else return -1;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Cancels the loader started by loadKeyByCom, if any, and drops the reference, so a second
     * call does nothing.
     */
    @Override
    public void cancelLoadKey() {
        if (keyLoader != null) {
            keyLoader.cancel();
            keyLoader = null;
        }
    }


    /**
     * Loads a work key encrypted under the master key at logical index wKeyIdx. Here wKeyIdx names
     * the master entry, and the work key type picks one of four slots that master owns. External
     * pads decrypt the key themselves. Internally the master is resolved through KeyStore2 with
     * the usual hardware fallback, the key is written to the computed slot, and the slot number is
     * stored in the master's KeyEntry under the matching type, so later crypto calls can find it.
     */
    @Override
    public int writeWKey(int wKeyIdx, WorkKeyTypeEnum wkeytype, byte[] cipherKeyData, int cipherKeyLen) {
        try {
            if (cipherKeyData != null && cipherKeyData.length > 0 && wKeyIdx >= 0) {
                // The length is checked before the index here, the reverse of the master key
                // methods, so a call with both errors reports -7008.
                if (cipherKeyLen < 8 || (cipherKeyLen % 8 > 0) || cipherKeyLen > cipherKeyData.length)
                    return -7008;
                if (wKeyIdx >= KeyUtils.defaultTimeout) return -7002;

                LogUtils.debug("writeWKey keyLen {},keyType {}", cipherKeyLen, wkeytype);

                if (padType == PinPadTypeEnum.EXTERNAL) {
                    int result = (externalPinPad.updateWorkKey(wKeyIdx, wkeytype,
                            Arrays.copyOf(cipherKeyData, cipherKeyLen), algorithmMode));
                    LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", wKeyIdx, result);
                    return result;

                } else {


                    KeyStore2 store = new KeyStore2();
                    KeyEntry keyEntry = store.find(wKeyIdx);
                    if (keyEntry == null) {
                        if (newInterface) {
                            Ddi.ddi_innerkey_open();
                            int ret = Ddi.ddi_innerkey_ioctl_key_check(0, wKeyIdx);
                            Ddi.ddi_innerkey_close();
                            if (ret != 0) {
                                store.close();
                                return -7001;
                            } else {
                                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", wKeyIdx);
                                keyEntry = new KeyEntry(wKeyIdx, wKeyIdx, 0);
                                store.save(keyEntry);
                            }

                        } else {
                            store.close();
                            return -7001;
                        }
                    }

                    LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", wKeyIdx, keyEntry.getRealIndex());


                    if (!newInterface) {
                        // SM4 is not available on old firmware.
                        if (algorithmMode == AlgorithmModeEnum.SM4) return -1;
                        byte clearkey[] = new byte[cipherKeyLen];
                        Ddi.ddi_innerkey_open();
                        // Old firmware first decrypts the work key under the master, choosing area
                        // 1 when the master's stored key type is 1 and area 0 otherwise. clearkey
                        // is used only for masters of type 1.
                        int ret = Ddi.ddi_innerkey_decrypt(keyEntry.getKeyType() == 1 ? 1 : 0, keyEntry.getRealIndex(), cipherKeyLen, cipherKeyData, clearkey);

                        if (ret == 0) {

                            // Example: a 16-byte key for master 3 gives type 1 and base
                            // KeyUtils.getRealIndex(1, 1, 12); a PINKEY then lands at base + 1.
                            int keyType = cipherKeyLen == 8 ? 0 : 1;
                            // every master key owns four work key slots: MAC, PIN, TD, ENC
                            int realWkeyIdx = KeyUtils.getRealIndex(1, keyType, wKeyIdx * 4);
                            if (wkeytype == WorkKeyTypeEnum.MACKEY) {
                                realWkeyIdx = realWkeyIdx + 0;
                                keyEntry.setMacKeyIndex(realWkeyIdx);
                                LogUtils.debug("wKey is tak,idx {}", realWkeyIdx);
                            } else if (wkeytype == WorkKeyTypeEnum.PINKEY) {
                                realWkeyIdx = realWkeyIdx + 1;
                                keyEntry.setPinKeyIndex(realWkeyIdx);
                                LogUtils.debug("wKey is tpk,idx {}", realWkeyIdx);
                            } else if (wkeytype == WorkKeyTypeEnum.TDKEY) {
                                realWkeyIdx = realWkeyIdx + 2;
                                keyEntry.setTdKeyIndex(realWkeyIdx);
                                LogUtils.debug("wKey is tdk,idx {}", realWkeyIdx);
                            } else {
                                realWkeyIdx = realWkeyIdx + 3;
                                keyEntry.setEncKeyIndex(realWkeyIdx);
                                LogUtils.debug("wKey is tek,idx {}", realWkeyIdx);
                            }

                            LogUtils.debug("loadWKey realwKeyIdx {}", realWkeyIdx);
                            // Masters recorded with key type 1 get the decrypted bytes injected
                            // directly. Others use ddi_innerkey_ioctl_tkey_inject, which takes
                            // only the slot.
                            if (keyEntry.getKeyType() == 1) {
                                ret = Ddi.ddi_innerkey_inject(1, realWkeyIdx, clearkey);
                            } else {
                                ret = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realWkeyIdx);
                            }

                            if (ret == 0) {
                                // The entry, now holding the new slot, is saved only after a
                                // successful write.
                                store.save(keyEntry);
                            }
                        }
                        Ddi.ddi_innerkey_close();
                        store.close();
                        if (ret == 0) return 0;
                        else return -1;

                    } else {

                        int ret = 0;
                        Ddi.ddi_innerkey_open();
                        // New firmware uses plain arithmetic with four slots per master: MAC at
                        // 4n, PIN at 4n+1, TD at 4n+2 and any other type at 4n+3. Example: master
                        // 5 with PINKEY uses slot 21.
                        int keyIndex = wKeyIdx * 4;
                        if (wkeytype == WorkKeyTypeEnum.MACKEY) {
                            keyIndex = keyIndex + 0;
                            keyEntry.setMacKeyIndex(keyIndex);
                            LogUtils.debug("wKey is tak,idx {}", keyIndex);
                        } else if (wkeytype == WorkKeyTypeEnum.PINKEY) {
                            keyIndex = keyIndex + 1;
                            keyEntry.setPinKeyIndex(keyIndex);
                            LogUtils.debug("wKey is tpk,idx {}", keyIndex);
                        } else if (wkeytype == WorkKeyTypeEnum.TDKEY) {
                            keyIndex = keyIndex + 2;
                            keyEntry.setTdKeyIndex(keyIndex);
                            LogUtils.debug("wKey is tdk,idx {}", keyIndex);
                        } else {
                            keyIndex = keyIndex + 3;
                            keyEntry.setEncKeyIndex(keyIndex);
                            LogUtils.debug("wKey is tek,idx {}", keyIndex);
                        }

                        byte tmpData[] = new byte[16];

                        // Decrypts under the master's real slot and writes slot keyIndex in one
                        // call. The algorithm code comes from algorithmMode and the cipher length;
                        // the cipher mode and iv come from the current settings.
                        ret = Ddi.ddi_innerkey_update_wk(algorithmCode(algorithmMode, cipherKeyLen),
                                keyEntry.getRealIndex(), keyIndex, cipherCode(cipherMode), iv,
                                cipherKeyData, cipherKeyLen, tmpData, tmpData.length);
                        iv = null;
                        Ddi.ddi_innerkey_close();
                        if (ret == 0) {
                            store.save(keyEntry);
                            store.close();
                            return 0;

                        } else {
                            store.close();
                            return -1;
                        }
                    }

                }


            } else return -2;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Loads a work key encrypted under the KEK at index wKeyIdx into one slot of master mKeyIdx,
     * at 4 × mKeyIdx plus the type offset. It ignores padType, requires new firmware (-1
     * otherwise) and refuses equal indexes. wKeyIdx itself is not checked against the index bound.
     * KeyInjector.injectWorkKeyByKek does the decryption, and the master's entry is saved with the
     * new slot only when that returns 0.
     */
    @Override
    public int writeWKeyByKek(int wKeyIdx, byte[] cipherKeyData, int cipherKeyDateLen, int mKeyIdx, WorkKeyTypeEnum wkeyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (cipherKeyData != null && cipherKeyData.length > 0 && mKeyIdx >= 0 && wKeyIdx >= 0) {
                if (cipherKeyDateLen < 8 || (cipherKeyDateLen % 8 > 0) || cipherKeyDateLen > cipherKeyData.length)
                    return -7008;
                if (mKeyIdx >= KeyUtils.defaultTimeout || wKeyIdx == mKeyIdx) return -7002;

                LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}",
                        wKeyIdx, cipherKeyDateLen, mKeyIdx, wkeyType, algorithmEnum);

                KeyStore2 store = new KeyStore2();
                KeyEntry keyEntry = store.find(mKeyIdx);
                if (keyEntry == null) {
                    if (newInterface) {
                        Ddi.ddi_innerkey_open();
                        int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                        Ddi.ddi_innerkey_close();
                        if (ret != 0) {
                            store.close();
                            return -7001;
                        } else {
                            LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                            keyEntry = new KeyEntry(mKeyIdx, mKeyIdx, 0);
                            store.save(keyEntry);

                        }

                    } else {
                        store.close();
                        return -7001;
                    }
                }

                LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, keyEntry.getRealIndex());


                if (!newInterface) {
                    LogUtils.error("不支持新接口");
                    return -1;
                } else {


                    // Example: master 2 with TDKEY gives slot 10. The setter changes the in-memory
                    // entry before injection, but the entry is persisted only on success.
                    int keyIndex = mKeyIdx * 4;
                    if (wkeyType == WorkKeyTypeEnum.MACKEY) {
                        keyIndex = keyIndex + 0;
                        keyEntry.setMacKeyIndex(keyIndex);
                        LogUtils.debug("wKey is tak,idx {}", keyIndex);
                    } else if (wkeyType == WorkKeyTypeEnum.PINKEY) {
                        keyIndex = keyIndex + 1;
                        keyEntry.setPinKeyIndex(keyIndex);
                        LogUtils.debug("wKey is tpk,idx {}", keyIndex);
                    } else if (wkeyType == WorkKeyTypeEnum.TDKEY) {
                        keyIndex = keyIndex + 2;
                        keyEntry.setTdKeyIndex(keyIndex);
                        LogUtils.debug("wKey is tdk,idx {}", keyIndex);
                    } else {
                        keyIndex = keyIndex + 3;
                        keyEntry.setEncKeyIndex(keyIndex);
                        LogUtils.debug("wKey is tek,idx {}", keyIndex);
                    }


                    if (KeyInjector.injectWorkKeyByKek(wKeyIdx, cipherKeyData, cipherKeyDateLen,
                            keyIndex, algorithmEnum) == 0) {

                        store.save(keyEntry);
                        store.close();
                        return 0;

                    } else {
                        store.close();
                        return -1;
                    }
                }


            } else return -2;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Computes a check value by encrypting 16 zero bytes with the work key through calcByWKey, so
     * algorithmMode, cipherMode and iv all apply. Returns the first 4 bytes of the result; any
     * failure or an out-of-range index gives null.
     */
    @Override
    public byte[] calcWKeyKCV(int wKeyIndex, WorkKeyTypeEnum wKeyType) {
        if (wKeyIndex < 0 || wKeyType == null) return null;
        try {
            if (wKeyIndex >= KeyUtils.defaultTimeout) return null;
            byte[] inputData = new byte[16];
            inputData = calcByWKey(wKeyIndex, wKeyType, inputData, inputData.length, CalcModeEnum.ENCRYPT);

            if (inputData != null) {
                return Arrays.copyOfRange(inputData, 0, 4);
            } else return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Dispatches on algorithmMode. DES and SM4 go to their helpers, which handle padding, key
     * lookup and chaining. DUKPT, AES and any other mode give null.
     */
    @Override
    public byte[] calcByWKey(int wKeyIdx, WorkKeyTypeEnum wkeytype,
                             byte[] inBuff, int inputLen, CalcModeEnum calcMode) {


        LogUtils.debug("algMode {}", algorithmMode);
        switch (algorithmMode) {

            case DES:
                return calcDesWithWKey(wKeyIdx, wkeytype, inBuff, inputLen, calcMode);
            case SM4:
                return calcSm4WithWKey(wKeyIdx, wkeytype, inBuff, inputLen, calcMode);
        }

        return null;
    }

    /**
     * Encrypts or decrypts with the key selected by kcvCmderKeyId through ddi_auk_data_process,
     * accepting indexes up to 9. keyHalf stays 2 unless KEY_FIRST (0) or KEY_LAST (1) is
     * requested. CBC makes one native call over the whole buffer with iv. Any other mode processes
     * 512-byte chunks without iv and stops at the first failed chunk. Any failure gives null.
     */
    @Override
    public byte[] calcByAuk(int kcvCmderKeyId, byte[] inputData, int inputDataLen, DesKeyModeEnum desKeyModeEnum, CalcModeEnum calcMode) {
        if (kcvCmderKeyId > 9 || inputData == null || inputData.length < inputDataLen || inputDataLen <= 0 ||
                desKeyModeEnum == null || calcMode == null) return null;


        // The data is rounded up to whole 8-byte blocks for both DES and SM4, e.g. 13 bytes become
        // 16. The added bytes are zero because the new array starts zeroed.
        int beCalculateLen = (inputDataLen + 7) / 8 * 8;

        byte[] beCalculate = new byte[beCalculateLen];
        System.arraycopy(inputData, 0, beCalculate, 0, inputDataLen);

        byte[] outData = new byte[beCalculateLen];

        int ret = -1;
        byte cal = 0;
        byte alg = 0;
        int keyHalf = 2;

        switch (calcMode) {
            case ENCRYPT:
                // This native call uses 1 for encrypt and 0 for decrypt.
                cal = 1;
                break;
            case DECRYPT:
                cal = 0;
                break;

        }

        switch (algorithmMode) {

            case DES:
                alg = 0;
                break;
            case SM4:
                alg = 3;
                break;
            default:
                // DUKPT, AES or any other mode gives null before the key device is opened.
                return null;

        }

        switch (desKeyModeEnum) {

            case KEY_FIRST:
                keyHalf = 0;
                break;
            case KEY_LAST:
                keyHalf = 1;
                break;

        }

        Ddi.ddi_innerkey_open();

        switch (cipherMode) {

            case CBC:
                // One native call processes the whole buffer with the current iv, which is then
                // cleared.
                ret = Ddi.ddi_auk_data_process(cal, (byte) alg, (byte) kcvCmderKeyId, keyHalf, cipherCode(cipherMode), iv, beCalculate, beCalculateLen, outData);
                iv = null;
                break;
            default:
                // Chunks of at most 512 bytes: (len + 511) / 512 of them, the last taking the
                // remainder. Example: 1100 bytes give chunks of 512, 512 and 76.
                for (int i = 0; i < (beCalculateLen + 511) / 512; i++) {
                    int len = 512;
                    if (i * 512 + len > beCalculateLen) len = beCalculateLen - i * 512;

                    byte data[] = Arrays.copyOfRange(beCalculate, i * 512, i * 512 + len);
                    byte result[] = new byte[len];

                    ret = Ddi.ddi_auk_data_process(cal, (byte) alg, (byte) kcvCmderKeyId, keyHalf, (byte) 0, null, data, len, result);
                    if (ret == 0) {
                        System.arraycopy(result, 0, outData, i * 512, result.length);
                    } else break;
                }
                break;
        }

        Ddi.ddi_innerkey_close();

        if (ret == 0) return outData;
        else return null;
    }

    /**
     * DES with a work key, where the caller may pick one half of a double-length key. External
     * pads handle every mode themselves. Internally, KEY_ALL uses calcDesWithWKey. KEY_FIRST and
     * KEY_LAST go through ddi_innerkey_ioctl_hkey_encrypt or _decrypt in area 1, 512 bytes at a
     * time, in ECB without iv and on either firmware. wKeyIdx names the master entry, whose stored
     * slot for wKeyType is used; an unknown entry gives null.
     */
    @Override
    public byte[] desByWKey(int wKeyIdx, WorkKeyTypeEnum wKeyType,
                            byte[] inBuff, int inputLen, DesKeyModeEnum desKeyModeEnum, CalcModeEnum calcMode) {

        if (padType == PinPadTypeEnum.EXTERNAL) {

            return externalPinPad.calcDesWithWKey(wKeyIdx, wKeyType, inBuff, inputLen, desKeyModeEnum, calcMode);
        } else {

            if (desKeyModeEnum == DesKeyModeEnum.KEY_ALL) {
                return calcDesWithWKey(wKeyIdx, wKeyType, inBuff, inputLen, calcMode);
            } else {

                // These checks follow the KEY_ALL branch, so they guard only the half-key path; a
                // null desKeyModeEnum also lands here and returns null.
                if (inBuff == null || inBuff.length == 0 || wKeyIdx < 0 || desKeyModeEnum == null || calcMode == null)
                    return null;
                if (inputLen > inBuff.length) return null;

                int beCalculateLen = (inputLen + 7) / 8 * 8;

                byte[] beCalculate = new byte[beCalculateLen];
                System.arraycopy(inBuff, 0, beCalculate, 0, inputLen);

                KeyStore2 store = new KeyStore2();
                KeyEntry keyEntry = store.find(wKeyIdx);
                store.close();
                if (keyEntry == null) return null;

                int ret = -1;
                byte[] outData = new byte[beCalculateLen];

                int realWKey = 0;
                // The work key slot is chosen by type. Any type other than MAC, TD or PIN uses the
                // encryption key slot.
                if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                    realWKey = keyEntry.getMacKeyIndex();
                } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                    realWKey = keyEntry.getTdKeyIndex();
                } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                    realWKey = keyEntry.getPinKeyIndex();
                } else {
                    realWKey = keyEntry.getEncKeyIndex();
                }
                LogUtils.debug("realIdx {}", realWKey);

                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (beCalculateLen + 511) / 512; i++) {
                    int len = 512;
                    if (i * 512 + len > beCalculateLen) len = beCalculateLen - i * 512;

                    byte[] data = Arrays.copyOfRange(beCalculate, i * 512, i * 512 + len);
                    StrHkey hkey = new StrHkey();
                    hkey.setIndata(data);
                    hkey.setLen(len);
                    // Half 0 selects the first key half for KEY_FIRST, and KEY_LAST uses 1.
                    hkey.setHalf(desKeyModeEnum == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
                    hkey.setArea(1);
                    hkey.setIndex(realWKey);

                    if (calcMode == CalcModeEnum.ENCRYPT) ret = Ddi.ddi_innerkey_ioctl_hkey_encrypt(hkey);
                    else ret = Ddi.ddi_innerkey_ioctl_hkey_decrypt(hkey);

                    if (ret == 0) {
                        System.arraycopy(hkey.getOutdata(), 0, outData, i * 512, len);
                    } else break;
                }
                Ddi.ddi_innerkey_close();
                if (ret == 0) return outData;
                else return null;
            }

        }
    }

    /**
     * Full-key DES with a work key. The input is zero-padded to 8-byte blocks and processed in
     * chunks of up to 512 bytes, and the output keeps the padded length. Old firmware uses
     * ddi_innerkey_encrypt and decrypt in area 1 and ignores cipherMode and iv. New firmware
     * follows cipherMode. In CBC the chain value carries across chunks, so the result matches one
     * CBC pass over the whole buffer, and iv is cleared afterwards. ECB leaves iv untouched.
     */
    private byte[] calcDesWithWKey(int wKeyIdx, WorkKeyTypeEnum wKeyType,
                                   byte[] inBuff, int inputLen, CalcModeEnum calcMode) {

        if (padType == PinPadTypeEnum.EXTERNAL) {

            return externalPinPad.calcDesWithWKey(wKeyIdx, wKeyType, inBuff, inputLen, DesKeyModeEnum.KEY_ALL, calcMode);

        } else {

            try {
                LogUtils.debug("data len {}", inputLen);
                if (inBuff == null || inBuff.length == 0)
                    return null;
                if (inputLen > inBuff.length) return null;

                // Example: inputLen 20 gives 24 bytes, the last 4 of them zero.
                int beCalculateLen = (inputLen + 7) / 8 * 8;

                byte[] beCalculate = new byte[beCalculateLen];
                System.arraycopy(inBuff, 0, beCalculate, 0, inputLen);

                KeyStore2 store = new KeyStore2();

                // Looked up by master index; the entry holds the work key slots written by
                // writeWKey or writeWKeyByKek.
                KeyEntry keyEntry = store.find(wKeyIdx);
                store.close();
                if (keyEntry == null) return null;

                int ret = -1;
                byte[] outData = new byte[beCalculateLen];

                int realWKey = 0;
                if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                    realWKey = keyEntry.getMacKeyIndex();
                } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                    realWKey = keyEntry.getTdKeyIndex();
                } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                    realWKey = keyEntry.getPinKeyIndex();
                } else {
                    realWKey = keyEntry.getEncKeyIndex();
                }

                LogUtils.debug("realIdx {}", realWKey);


                if (!newInterface) {
                    Ddi.ddi_innerkey_open();
                    for (int i = 0; i < (beCalculateLen + 511) / 512; i++) {
                        int len = 512;
                        if (i * 512 + len > beCalculateLen) len = beCalculateLen - i * 512;

                        byte data[] = Arrays.copyOfRange(beCalculate, i * 512, i * 512 + len);
                        byte result[] = new byte[len];

                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_encrypt(1, realWKey, len, data, result);
                        } else {
                            ret = Ddi.ddi_innerkey_decrypt(1, realWKey, len, data, result);
                        }


                        if (ret == 0) {
                            System.arraycopy(result, 0, outData, i * 512, result.length);
                        } else break;
                    }
                    Ddi.ddi_innerkey_close();
                    if (ret == 0) return outData;
                    else return null;
                }

                byte[] iv_bak;
                Ddi.ddi_innerkey_open();
                // Only ECB and CBC have cases; for any other mode ret stays -1, so the result is
                // null.
                switch (cipherMode) {

                    case ECB:
                        LogUtils.debug("ECB mode");
                        for (int i = 0; i < (beCalculateLen + 511) / 512; i++) {
                            int len = 512;
                            if (i * 512 + len > beCalculateLen) len = beCalculateLen - i * 512;

                            byte data[] = Arrays.copyOfRange(beCalculate, i * 512, i * 512 + len);
                            byte result[] = new byte[len];

                            LogUtils.debug("byteLen {}", len);
                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                ret = Ddi.ddi_innerkey_des_encrypt(1, realWKey, 0, null, data, len, result);
                            } else {
                                ret = Ddi.ddi_innerkey_des_decrypt(1, realWKey, 0, 0, null, data, len, result);
                            }


                            if (ret == 0) {
                                System.arraycopy(result, 0, outData, i * 512, result.length);
                            } else break;
                        }
                        break;

                    case CBC:
                        LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(iv));
                        // Local copy, so the chain value can advance between chunks while the
                        // field is only cleared at the end.
                        iv_bak = iv;
                        for (int i = 0; i < (beCalculateLen + 511) / 512; i++) {
                            int len = 512;
                            if (i * 512 + len > beCalculateLen) len = beCalculateLen - i * 512;

                            byte data[] = Arrays.copyOfRange(beCalculate, i * 512, i * 512 + len);
                            byte result[] = new byte[len];

                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                // Mode argument 1 requests CBC with the current chain value.
                                ret = Ddi.ddi_innerkey_des_encrypt(1, realWKey, 1, iv_bak, data, len, result);
                            } else {
                                ret = Ddi.ddi_innerkey_des_decrypt(1, realWKey, 0, 1, iv_bak, data, len, result);
                            }

                            if (ret == 0) {
                                System.arraycopy(result, 0, outData, i * 512, result.length);
                                // chain the last cipher block into the next chunk
                                if (calcMode == CalcModeEnum.ENCRYPT) {
                                    iv_bak = Arrays.copyOfRange(result, len - 8, len);
                                } else {
                                    iv_bak = Arrays.copyOfRange(data, len - 8, len);
                                }
                            } else break;
                        }
                        iv = null;
                        break;
                }

                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    LogUtils.debug("desResult {}", ByteUtils.byteArray2HexString(outData));
                    return outData;
                } else return null;
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * SM4 counterpart with 16-byte blocks. It needs new firmware and returns null on old firmware;
     * external pads use sm4ByWorkKey. Because 512 is a multiple of 16, every chunk boundary falls
     * on a block boundary, so chaining the last 16 bytes between chunks gives the same result as
     * one CBC pass. Any mode other than CBC is treated as ECB here.
     */
    private byte[] calcSm4WithWKey(int wKeyIdx, WorkKeyTypeEnum wKeyType,
                                   byte[] inBuff, int inputLen, CalcModeEnum calcMode) {

        if (padType == PinPadTypeEnum.EXTERNAL) {

            return externalPinPad.sm4ByWorkKey(wKeyIdx, wKeyType, inBuff, inputLen, calcMode);

        } else {

            if (!newInterface) {
                return null;
            }

            if (inBuff == null || inBuff.length == 0) return null;
            if (inputLen > inBuff.length) return null;


            // Example: inputLen 20 rounds up to 32.
            int beCalculateLen = (inputLen + 15) / 16 * 16;

            byte[] beCalculate = new byte[beCalculateLen];
            System.arraycopy(inBuff, 0, beCalculate, 0, inputLen);

            KeyStore2 store = new KeyStore2();

            KeyEntry keyEntry = store.find(wKeyIdx);
            store.close();
            if (keyEntry == null) return null;

            int ret = -1;
            byte[] outData = new byte[beCalculateLen];
            int realWKey = 0;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                realWKey = keyEntry.getMacKeyIndex();
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                realWKey = keyEntry.getTdKeyIndex();
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                realWKey = keyEntry.getPinKeyIndex();
            } else {
                realWKey = keyEntry.getEncKeyIndex();
            }
            LogUtils.debug("readIdx {}", realWKey);


            int outlen[] = new int[1];
            byte[] iv_bak;
            Ddi.ddi_innerkey_open();
            switch (cipherMode) {

                case CBC:
                    iv_bak = iv;
                    for (int i = 0; i < (beCalculateLen + 511) / 512; i++) {
                        int len = 512;
                        if (i * 512 + len > beCalculateLen) len = beCalculateLen - i * 512;

                        byte data[] = Arrays.copyOfRange(beCalculate, i * 512, i * 512 + len);
                        byte result[] = new byte[len];

                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realWKey, (byte) 1, iv_bak, data, len, result, outlen);
                        } else {
                            ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realWKey, 0, (byte) 1, iv_bak, data, len, result, outlen);
                        }

                        if (ret == 0) {
                            System.arraycopy(result, 0, outData, i * 512, result.length);
                            // chain the last cipher block into the next chunk
                            if (calcMode == CalcModeEnum.ENCRYPT) {
                                iv_bak = Arrays.copyOfRange(result, len - 16, len);
                            } else {
                                iv_bak = Arrays.copyOfRange(data, len - 16, len);
                            }
                        } else break;
                    }
                    iv = null;
                    break;

                default:
                    for (int i = 0; i < (beCalculateLen + 511) / 512; i++) {
                        int len = 512;
                        if (i * 512 + len > beCalculateLen) len = beCalculateLen - i * 512;

                        byte data[] = Arrays.copyOfRange(beCalculate, i * 512, i * 512 + len);
                        byte result[] = new byte[len];

                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realWKey, (byte) 0, null, data, len, result, outlen);
                        } else {
                            ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realWKey, 0, (byte) 0, null, data, len, result, outlen);
                        }

                        if (ret == 0) {
                            System.arraycopy(result, 0, outData, i * 512, result.length);
                        } else break;
                    }
                    break;
            }

            Ddi.ddi_innerkey_close();
            if (ret == 0) return outData;
            else return null;
        }
    }

    /**
     * Default-mode MAC entry point. DUKPT uses the request key, while DES and SM4 use the whole
     * key. AES or other modes give null.
     */
    @Override
    public byte[] calcMac(int wKeyIdx, MacAlgorithmModeEnum macAlgorithmModeEnum, byte[] macDataBlock) {
        switch (algorithmMode) {

            case DUKPT:
                return calcMac(wKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, macDataBlock);
            case DES:
            case SM4:
                return calcMac(wKeyIdx, macAlgorithmModeEnum, DesKeyModeEnum.KEY_ALL, macDataBlock);
        }
        return null;
    }

    /**
     * Routes by MAC algorithm, then by algorithmMode. DUKPT calls reach the DukptKeyModeEnum
     * overload with the request key, and desKeyModeEnum is then ignored. SM4 ECB and CBC need new
     * firmware and SM4 X919 is refused. MAC9606 has no DUKPT case, so that combination gives null.
     * Absent or empty data, a negative index, null enums or an exception also give null.
     */
    @Override
    public byte[] calcMac(int wKeyIdx, MacAlgorithmModeEnum macAlgorithmModeEnum, DesKeyModeEnum desKeyModeEnum, byte[] macDataBlock) {
        try {
            if (macDataBlock != null && macDataBlock.length != 0 && wKeyIdx >= 0 && desKeyModeEnum != null &&
                    macAlgorithmModeEnum != null) {

                LogUtils.debug("getMac mKeyIdx {} dataLength {}", wKeyIdx, macDataBlock.length);

                switch (macAlgorithmModeEnum) {
                    case ECB:

                        switch (algorithmMode) {
                            case DUKPT:
                                return calcMac(wKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, macDataBlock);
                            case DES:
                                // The DES helpers pass desKeyModeEnum on, so a MAC can be computed
                                // with one key half.
                                return calcEcbMacDes(wKeyIdx, macDataBlock, desKeyModeEnum);

                            case SM4:
                                if (!newInterface) {
                                    return null;
                                }
                                return calcEcbMacSm4(wKeyIdx, macDataBlock);

                        }
                        break;
                    case CBC:
                        switch (algorithmMode) {
                            case DUKPT:
                                return calcMac(wKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, macDataBlock);
                            case DES:
                                return calcCbcMacDes(wKeyIdx, macDataBlock, desKeyModeEnum);

                            case SM4:
                                if (!newInterface) {
                                    return null;
                                }
                                return calcCbcMacSm4(wKeyIdx, macDataBlock);

                        }
                        break;

                    case X919:
                        switch (algorithmMode) {
                            case DUKPT:
                                return calcMac(wKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, macDataBlock);
                            case DES:
                                return calcX919Mac(wKeyIdx, macDataBlock);
                            case SM4:
                                LogUtils.debug("SM4 not support x919");
                                return null;
                        }
                        break;

                    case MAC9606:
                        switch (algorithmMode) {

                            case DES:
                                return calcMac9606Des(wKeyIdx, macDataBlock, desKeyModeEnum);

                            case SM4:
                                return calcMac9606Sm4(wKeyIdx, macDataBlock);
                        }

                }
                // Reached when the inner switch has no case for algorithmMode, e.g. AES, or for
                // MAC9606 with DUKPT.
                return null;
            } else return null;


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * DUKPT MAC. Indexes 10~19 select the second DUKPT key group.
     */
    @Override
    public byte[] calcMac(int wKeyIdx, MacAlgorithmModeEnum macAlgorithmModeEnum, DukptKeyModeEnum dukptKeyModeEnum, byte[] macDataBlock) {

        if (!newInterface) {
            return null;
        }

        if (wKeyIdx > 19 || macDataBlock == null || wKeyIdx < 0 || macAlgorithmModeEnum == null ||
                dukptKeyModeEnum == null) return null;

        byte bdkIdx = 0;
        if (wKeyIdx >= 10) {
            bdkIdx = 1;
            // Example: index 13 becomes key 3 of group 1.
            wKeyIdx = wKeyIdx - 10;
        }

        int algorithm = 0;
        switch (macAlgorithmModeEnum) {

            case ECB:
                algorithm = 3;
                break;
            case CBC:
                algorithm = 4;
                break;
            case X919:
                algorithm = 5;
                break;
            default:
                algorithm = 3;
                break;
        }

        int keyMac = 0;
        switch (dukptKeyModeEnum) {

            case REQUEST:
                keyMac = 0;
                break;
            case RESPONSE:
                keyMac = 1;
                break;
            default:
                keyMac = 0;
                break;
        }


        byte[] mac = new byte[8];
        Ddi.ddi_dukpt_open();
        LogUtils.debug("alg {},mode {}", algorithm, keyMac);
        int ret = Ddi.ddi_dukpt_get_mac(bdkIdx, wKeyIdx, algorithm, keyMac, macDataBlock, macDataBlock.length, mac);
        Ddi.ddi_dukpt_close();

        if (ret == 0) return mac;
        else return null;
    }

    /**
     * Encrypts data directly with a master key. External pads receive the algorithm mode and pad
     * the data themselves. Internally DES and SM4 have helpers, and other modes give null. No
     * decrypt counterpart exists in this class.
     */
    @Override
    public byte[] encryptByMKey(int masterKeyIndex, byte[] inputData, int length) {
        if (padType == PinPadTypeEnum.EXTERNAL) {
            return externalPinPad.cryptByMasterKey(masterKeyIndex, inputData, length, algorithmMode, CalcModeEnum.ENCRYPT);
        }

        switch (algorithmMode) {
            case DES:
                return encryptDesWithMKey(masterKeyIndex, inputData, length);
            case SM4:
                return encryptSm4WithMKey(masterKeyIndex, inputData, length);
        }

        return null;

    }

    /**
     * Pads input to 8-byte blocks and encrypts it in 512-byte chunks with the master key's real
     * slot. The index is not checked against the bound. An unknown key is adopted from hardware on
     * new firmware; otherwise the result is null. Old firmware uses ddi_innerkey_encrypt and
     * ignores cipherMode. New firmware uses ECB or chained CBC and clears iv after CBC. Any native
     * failure gives null.
     */
    private byte[] encryptDesWithMKey(int mKeyIdx, byte[] inBuff, int inputLen) {

        try {
            if (inBuff == null || inBuff.length == 0) return null;
            if (inputLen > inBuff.length) return null;

            int outlen = (inputLen + 7) / 8 * 8;
            byte[] inputTemp = new byte[outlen];
            System.arraycopy(inBuff, 0, inputTemp, 0, inputLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);

            KeyStore2 store = new KeyStore2();
            KeyEntry keyEntry = store.find(mKeyIdx);
            if (keyEntry == null) {
                if (newInterface) {
                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        store.close();
                        return null;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        keyEntry = new KeyEntry(mKeyIdx, mKeyIdx, 0);
                        store.save(keyEntry);
                        store.close();
                    }

                } else {
                    store.close();
                    return null;
                }

            } else {
                store.close();
            }

            // The area comes from the stored key type: 1 stays 1 and anything else becomes 0.
            int type = keyEntry.getKeyType() == 1 ? 1 : 0;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyEntry.getRealIndex());
            byte [] outData=new byte[outlen];
            int ret=-1;

            if (!newInterface) {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (outlen + 511) / 512; i++) {
                    int count = 512;
                    if (i * 512 + count > outlen) count = outlen - i * 512;

                    byte data[] = Arrays.copyOfRange(inputTemp, i * 512, i * 512 + count);
                    byte result[] = new byte[count];

                    ret = Ddi.ddi_innerkey_encrypt(type, keyEntry.getRealIndex(), count, data, result);

                    if (ret == 0) {
                        System.arraycopy(result, 0, outData, i * 512, result.length);
                    } else break;
                }
                Ddi.ddi_innerkey_close();

            }else {
                byte[] iv_bak;

                Ddi.ddi_innerkey_open();
                switch (cipherMode) {

                    case CBC:

                        iv_bak = iv;
                        for (int i = 0; i < (outlen + 511) / 512; i++) {
                            int count = 512;
                            if (i * 512 + count > outlen) count = outlen - i * 512;

                            byte data[] = Arrays.copyOfRange(inputTemp, i * 512, i * 512 + count);
                            byte result[] = new byte[count];

                            ret = Ddi.ddi_innerkey_des_encrypt(type, keyEntry.getRealIndex(), 1, iv_bak, data, count, result);


                            if (ret == 0) {
                                System.arraycopy(result, 0, outData, i * 512, result.length);
                                // Encryption chains on the last 8 bytes of each chunk's output.
                                iv_bak = Arrays.copyOfRange(result, count - 8, count);
                            } else break;
                        }
                        iv = null;
                        break;
                    // Any mode other than CBC, including ECB, runs without iv and leaves the field
                    // untouched.
                    default:
                        for (int i = 0; i < (outlen + 511) / 512; i++) {
                            int count = 512;
                            if (i * 512 + count > outlen) count = outlen - i * 512;

                            byte data[] = Arrays.copyOfRange(inputTemp, i * 512, i * 512 + count);
                            byte result[] = new byte[count];

                            ret = Ddi.ddi_innerkey_des_encrypt(type, keyEntry.getRealIndex(), 0, null, data, count, result);

                            if (ret == 0) {
                                System.arraycopy(result, 0, outData, i * 512, result.length);
                            } else break;
                        }
                        break;
                }
                Ddi.ddi_innerkey_close();
            }

            if(ret==0) return outData;
            else return null;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * SM4 version, for new firmware only. It pads to 16-byte blocks, chains 16 bytes between CBC
     * chunks and uses the key in area 0 whatever its stored type. Only CBC and ECB have cases;
     * with any other cipher mode, ret stays -1 and null is returned.
     */
    private byte[] encryptSm4WithMKey(int mKeyIdx, byte[] inBuff, int inputLen) {

        try {
            if (!newInterface) {
                return null;
            }

            if (inBuff == null || inBuff.length == 0) return null;
            if (inputLen > inBuff.length) return null;

            // Example: 17 bytes round up to 32, with the extra bytes zero.
            int outlen = (inputLen + 15) / 16 * 16;
            byte[] inputTemp = new byte[outlen];
            System.arraycopy(inBuff, 0, inputTemp, 0, inputLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);


            KeyStore2 store = new KeyStore2();
            KeyEntry keyEntry = store.find(mKeyIdx);
            if (keyEntry == null) {
                if (newInterface) {
                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    LogUtils.debug("ddi_innerkey_ioctl_key_check {}", ret);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        store.close();
                        return null;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        keyEntry = new KeyEntry(mKeyIdx, mKeyIdx, 0);
                        store.save(keyEntry);
                        store.close();
                    }

                } else {
                    store.close();
                    return null;
                }

            } else {
                store.close();
            }

            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyEntry.getRealIndex());
            byte [] iv_bak;
            int outlen_sm4[] = new int[1];
            byte []outData=new byte[outlen];
            int ret = -1;

            Ddi.ddi_innerkey_open();
            switch (cipherMode) {

                case CBC:

                    iv_bak = iv;
                    for (int i = 0; i < (outlen + 511) / 512; i++) {
                        int count = 512;
                        if (i * 512 + count > outlen) count = outlen - i * 512;

                        byte data[] = Arrays.copyOfRange(inputTemp, i * 512, i * 512 + count);
                        byte result[] = new byte[count];

                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyEntry.getRealIndex(), (byte) 1, iv_bak, data, count, result, outlen_sm4);
                        if (ret == 0) {
                            System.arraycopy(result, 0, outData, i * 512, result.length);
                            iv_bak = Arrays.copyOfRange(result, count - 16, count);
                        } else break;
                    }
                    iv = null;
                    break;
                case ECB:
                    for (int i = 0; i < (outlen + 511) / 512; i++) {
                        int count = 512;
                        if (i * 512 + count > outlen) count = outlen - i * 512;

                        byte data[] = Arrays.copyOfRange(inputTemp, i * 512, i * 512 + count);
                        byte result[] = new byte[count];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyEntry.getRealIndex(), (byte) 0, null, data, count, result, outlen_sm4);

                        if (ret == 0) {
                            System.arraycopy(result, 0, outData, i * 512, result.length);
                        } else break;
                    }
                    break;
            }
            Ddi.ddi_innerkey_close();
            if(ret==0)  return outData;
            else return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Removes the store entry first. On new firmware it then deletes hardware slot mKeyIdx in area
     * 0 and reports whether that worked. Old firmware deletes nothing in hardware and reports
     * success when the value store.delete returned is above 0, so an entry recorded at real index
     * 0 reports false. The master's work key slots are not deleted here.
     */
    @Override
    public boolean deleteMKey(int mKeyIdx) {
        if (mKeyIdx < 0) return false;

        try {
            KeyStore2 store = new KeyStore2();
            int realkeyIdx = store.delete(mKeyIdx);
            store.close();
            if (!newInterface) {
                return realkeyIdx > 0;
            } else {

                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_delete_key(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                return ret == 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * On new firmware, deletes one work key slot of master wKeyIdx, using the slot recorded in its
     * KeyEntry; the entry itself keeps the old slot number. Old firmware returns false without
     * touching anything. A type without a case leaves ret at -1 and returns false.
     */
    @Override
    public boolean deleteWKey(int wKeyIdx, WorkKeyTypeEnum keytype) {
        if (wKeyIdx < 0) return false;
        try {
            KeyStore2 store = new KeyStore2();
            KeyEntry keyEntry = store.find(wKeyIdx);
            if (newInterface) {
                Ddi.ddi_innerkey_open();
                int ret = -1;
                if (WorkKeyTypeEnum.MACKEY == keytype) {
                    ret = Ddi.ddi_innerkey_delete_key(1, keyEntry.getMacKeyIndex());
                } else if (WorkKeyTypeEnum.TDKEY == keytype) {
                    ret = Ddi.ddi_innerkey_delete_key(1, keyEntry.getTdKeyIndex());
                } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == keytype) {
                    ret = Ddi.ddi_innerkey_delete_key(1, keyEntry.getEncKeyIndex());
                } else if (WorkKeyTypeEnum.PINKEY == keytype) {
                    ret = Ddi.ddi_innerkey_delete_key(1, keyEntry.getPinKeyIndex());
                }

                store.close();

                Ddi.ddi_innerkey_close();
                return ret == 0;

            }
            return false;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * External pads are probed by encrypting 16 zero bytes with the key, and any result counts as
     * present. Internally a store hit returns true without asking the hardware. On a miss, new
     * firmware checks slot masterKeyIndex and, if the key is there, records it so later calls find
     * it in the store. Old firmware and failed checks give false.
     */
    @Override
    public boolean isKeyExist(int masterKeyIndex) {
        if (masterKeyIndex < 0) {
            return false;
        }
        try {
            if (padType == PinPadTypeEnum.EXTERNAL) {
                return externalPinPad.cryptByMasterKey(masterKeyIndex, new byte[16], 16,
                        AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT) != null;
            } else {
                KeyStore2 store = new KeyStore2();
                if (store.find(masterKeyIndex) == null) {
                    if (newInterface) {
                        Ddi.ddi_innerkey_open();
                        int ret = Ddi.ddi_innerkey_ioctl_key_check(0, masterKeyIndex);
                        Ddi.ddi_innerkey_close();
                        if (ret == 0) {
                            store.save(new KeyEntry(masterKeyIndex, masterKeyIndex, 0));
                            store.close();
                            return true;
                        }
                        store.close();

                    } else {
                        store.close();
                        return false;
                    }
                } else {
                    store.close();
                    return true;
                }
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * External pads are probed with a full-key DES encryption of 16 zero bytes. Internally the
     * master's entry must exist in the store. The recorded slot for the type is then checked in
     * hardware area 1. A master without a stored entry gives false, because this overload has no
     * hardware fallback for the master.
     */
    @Override
    public boolean isKeyExist(int wKeyIdx, WorkKeyTypeEnum wKeyType) {
        if ((wKeyIdx < 0) | (wKeyType == null)) {
            return false;
        }
        try {
            if (padType == PinPadTypeEnum.EXTERNAL) {
                return externalPinPad.calcDesWithWKey(wKeyIdx, wKeyType, new byte[16], 16,
                        DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT) != null;
            } else {

                KeyStore2 store = new KeyStore2();

                KeyEntry keyEntry = store.find(wKeyIdx);
                store.close();
                if (keyEntry == null) return false;

                Ddi.ddi_innerkey_open();
                int ret = -1;
                switch (wKeyType) {
                    case PINKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyEntry.getPinKeyIndex());
                        break;

                    case MACKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyEntry.getMacKeyIndex());
                        break;

                    case TDKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyEntry.getTdKeyIndex());
                        break;

                    case ENCRYPTIONKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyEntry.getEncKeyIndex());
                        break;
                }

                Ddi.ddi_innerkey_close();

                return ret == 0;
            }


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Clears every key this object knows about. On new firmware, each stored entry has its logical
     * and real index deleted in area 0 and its four work slots deleted in area 1, and individual
     * results are ignored; then the store is emptied. Old firmware only empties the store. Keys in
     * hardware that the store does not list are not touched. Returns true unless an exception
     * occurs.
     */
    @Override
    public boolean format() {

        try {
            KeyStore2 store = new KeyStore2();
            if (newInterface) {
                List<KeyEntry> entries = store.findAll();
                if (entries != null) {
                    Ddi.ddi_innerkey_open();
                    for (KeyEntry entry : entries) {
                        LogUtils.debug("del mkey idx {},{}", entry.getIndex(), entry.getRealIndex());
                        Ddi.ddi_innerkey_delete_key(0, entry.getIndex());
                        Ddi.ddi_innerkey_delete_key(0, entry.getRealIndex());

                        Ddi.ddi_innerkey_delete_key(1, entry.getMacKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, entry.getTdKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, entry.getEncKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, entry.getPinKeyIndex());

                    }
                    Ddi.ddi_innerkey_close();
                }

            }
            store.deleteAll();
            store.close();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Opens the key device and discards queued presses, so only keys pressed after the start are
     * read, and gives the session an empty buffer.
     */
    private void startKeyInput() {

        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();
        pinBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Closes the key device and cancels the polling timer. When called from inside the task,
     * Timer.cancel lets the current run finish and prevents further runs; this is how each result
     * ends the session. pendingCallback is not touched.
     */
    private void stopKeyInput() {
        Ddi.ddi_key_close();
        if (inputTimer != null) {
            inputTimer.cancel();
            inputTimer = null;
        }

    }



    /**
     * Reads free text from the built-in keypad by polling ddi_key_read every 200 ms. Each key is
     * reported through onSendKey and the final text through onInputResult. Returns -1 while
     * another session runs or when PinControl is supported, and -5 for an external pad. Enter
     * returns the collected bytes with code 0, cancel gives -7004, a timeout -7009 and other
     * native errors -7999. A timeout of 0 disables the deadline.
     */
    @Override
    public int inputText(int timeout, OnPinPadInputListener keyPadListener, InputModeEnum btonTonKeypadInputMode) {

        if (keyPadListener == null || timeout < 0 || btonTonKeypadInputMode == null) {
            return -2;
        }

        try {
            if (isInputting() || inputTimer != null) {
                return -1;
            }

            if (DeviceFeatures.isPinControlSupported()) {
                return -1;
            }

            if (padType == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            startKeyInput();
            // Clearing it keeps isInputting false for this session, so only inputTimer marks the
            // pad as busy here.
            pendingCallback = null;

            inputTimer = new Timer();

            TimerTask task = new TimerTask() {
                int result;
                int[] keyEvent = new int[2];
                byte lastKey = 0;
                // The deadline is fixed when the task is created, just before scheduling, so the
                // timeout counts from the start of input, not from the last key.
                long deadline = System.currentTimeMillis() + timeout;

                @Override
                public void run() {

                    // A result of 0 means no key is ready. 1 carries a key code in keyEvent[0].
                    // Negative values end input. A timeout above 0, counted from the start, ends
                    // input with -7009 at the first poll after it runs out that finds no key.
                    result = Ddi.ddi_key_read(keyEvent);
                    if (result == 0 && timeout > 0 && System.currentTimeMillis() >= deadline) {
                        keyPadListener.onInputResult(-7009, null);
                        stopKeyInput();
                    }
                    if (result != 0) {
                        if (result == 1) {
                            lastKey = KeyUtils.toKeyChar(keyEvent[0]);
                            // Enter (0x0D) finishes with the collected bytes. The buffer holds the
                            // real characters even in PASSWORD mode; only the echo to onSendKey is
                            // masked.
                            if (lastKey == 0x0D) {
                                keyPadListener.onInputResult(0, pinBuffer.toByteArray());
                                stopKeyInput();
                            } else if (lastKey == 0x18) {
                                keyPadListener.onInputResult(-7004, null);
                                stopKeyInput();
                            } else {
                                // 0xfe clears the whole buffer here whatever clearMode is, and it
                                // is still passed to onSendKey.
                                if (lastKey == (byte) 0xfe) {
                                    pinBuffer.reset();
                                } else {
                                    pinBuffer.write(lastKey);
                                }

                                // mask digits in password mode
                                if (btonTonKeypadInputMode == InputModeEnum.PASSWORD &&
                                        lastKey >= (byte) '0' && lastKey <= (byte) '9') {
                                    lastKey = (byte) '*';
                                }
                                keyPadListener.onSendKey(lastKey);
                            }

                        } else if (result == -2) {
                            // Native -2 maps to a timeout and -5 to a cancel, as in PIN entry.
                            // Every other negative value becomes -7999.
                            keyPadListener.onInputResult(-7009, null);
                            stopKeyInput();
                        } else if (result == -5) {
                            keyPadListener.onInputResult(-7004, null);
                            stopKeyInput();
                        } else {
                            keyPadListener.onInputResult(-7999, null);
                            stopKeyInput();
                        }


                    }
                }
            };
            // The first poll runs immediately, then every 200 ms on the timer's own thread.
            inputTimer.schedule(task, 0, 200);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Puts the built-in keypad into custom-layout PIN mode with the caller's key rectangles,
     * applies keyboardMode to the driver, and returns the 10-byte array filled by
     * ddi_pin_getPinRandom. On success, layoutSet makes the next PIN session poll
     * ddi_pin_input_press. stopPinInput later exits this mode, so the layout must be set again
     * before each session. External pads and null layouts give null.
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayoutEntity) {
        try {
            if (padType == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (pinpadLayoutEntity == null) return null;


            // Fifteen rectangles of four ints each (left, top, right, bottom), in fixed order:
            // keys 1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, an unused position, 10, another
            // unused position, confirm. The unused positions are filled with -1.
            int ret = Ddi.ddi_enter_pinMode(2, new int[]{
                    pinpadLayoutEntity.getKey1().left,
                    pinpadLayoutEntity.getKey1().top,
                    pinpadLayoutEntity.getKey1().right,
                    pinpadLayoutEntity.getKey1().bottom,
                    pinpadLayoutEntity.getKey2().left,
                    pinpadLayoutEntity.getKey2().top,
                    pinpadLayoutEntity.getKey2().right,
                    pinpadLayoutEntity.getKey2().bottom,
                    pinpadLayoutEntity.getKey3().left,
                    pinpadLayoutEntity.getKey3().top,
                    pinpadLayoutEntity.getKey3().right,
                    pinpadLayoutEntity.getKey3().bottom,
                    pinpadLayoutEntity.getKeyCancel().left,
                    pinpadLayoutEntity.getKeyCancel().top,
                    pinpadLayoutEntity.getKeyCancel().right,
                    pinpadLayoutEntity.getKeyCancel().bottom,
                    pinpadLayoutEntity.getKey4().left,
                    pinpadLayoutEntity.getKey4().top,
                    pinpadLayoutEntity.getKey4().right,
                    pinpadLayoutEntity.getKey4().bottom,
                    pinpadLayoutEntity.getKey5().left,
                    pinpadLayoutEntity.getKey5().top,
                    pinpadLayoutEntity.getKey5().right,
                    pinpadLayoutEntity.getKey5().bottom,
                    pinpadLayoutEntity.getKey6().left,
                    pinpadLayoutEntity.getKey6().top,
                    pinpadLayoutEntity.getKey6().right,
                    pinpadLayoutEntity.getKey6().bottom,
                    pinpadLayoutEntity.getKeyClear().left,
                    pinpadLayoutEntity.getKeyClear().top,
                    pinpadLayoutEntity.getKeyClear().right,
                    pinpadLayoutEntity.getKeyClear().bottom,
                    pinpadLayoutEntity.getKey7().left,
                    pinpadLayoutEntity.getKey7().top,
                    pinpadLayoutEntity.getKey7().right,
                    pinpadLayoutEntity.getKey7().bottom,
                    pinpadLayoutEntity.getKey8().left,
                    pinpadLayoutEntity.getKey8().top,
                    pinpadLayoutEntity.getKey8().right,
                    pinpadLayoutEntity.getKey8().bottom,
                    pinpadLayoutEntity.getKey9().left,
                    pinpadLayoutEntity.getKey9().top,
                    pinpadLayoutEntity.getKey9().right,
                    pinpadLayoutEntity.getKey9().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadLayoutEntity.getKey10().left,
                    pinpadLayoutEntity.getKey10().top,
                    pinpadLayoutEntity.getKey10().right,
                    pinpadLayoutEntity.getKey10().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadLayoutEntity.getKeyConfirm().left,
                    pinpadLayoutEntity.getKeyConfirm().top,
                    pinpadLayoutEntity.getKeyConfirm().right,
                    pinpadLayoutEntity.getKeyConfirm().bottom,


            });

            if (ret != 0) return null;

            // If random-mode support is absent, the error is logged and ignored, so the layout
            // still takes effect.
            try {
                if (keyboardMode != null) {
                    switch (keyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }


            byte[] random = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(random);
            if (ret != 0) return null;

            layoutSet = true;
            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }


    }


    /**
     * Lazily creates the beeper under the object lock, because this runs on the timer thread.
     * Devices without key-beep support return without a tone.
     */
    private void playKeyTone() {
        synchronized (this) {
            if (keyBeeper == null) {
                if (!DeviceFeatures.isKeyBeepSupported()) {
                    return;
                }
                keyBeeper = new KeyBeeper();
            }
        }

        keyBeeper.beep(40);
    }

    /**
     * Arms a PIN session. It validates the arguments, stores the callback, prepares the driver and
     * PinControl through prepareInput, then polls every 200 ms. When PinControl is supported and
     * no layout is set, the task reads PinControl events; otherwise it reads driver key presses.
     * Each ending path stops input before calling onResult, so the callback may start a follow-up
     * operation.
     */
    private int startPinInput(int[] pinLength, int timeout, PinInputCallback callback) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorts the caller's array in place, so the caller sees it reordered; the largest
            // allowed length must not exceed 12. An empty array throws on the next line and ends
            // in the catch below.
            Arrays.sort(pinLength);
            int maxLength = pinLength[Math.max(0, (pinLength.length - 1))];
            if (maxLength > 12 || callback == null) {
                stopPinInput();
                return -2;
            }

            // A busy pad returns -1 here, and the running session continues.
            if (isInputting()) {
                return -1;
            }

            // Set before prepareInput, so isInputting is true as soon as the timer exists.
            pendingCallback = callback;
            prepareInput(pinLength, timeout);

            inputTimer = new Timer();
            TimerTask task;

            // Path choice: PinControl events only when the device supports them and no custom
            // layout was set. The same condition in prepareInput and stopPinInput decides whether
            // PinControl is opened and closed.
            if (DeviceFeatures.isPinControlSupported() && !layoutSet) {
                task = new TimerTask() {

                    int ret;
                    int[] eventType = new int[1];
                    int[] eventKey = new int[1];
                    byte[] eventInfo = new byte[1024];

                    @Override
                    public void run() {

                        // A positive ret means an event was returned; zero or negative means
                        // nothing to do this tick.
                        ret = pinControl.get_next_event(eventType, eventKey, eventInfo);
                        if (ret > 0) {
                            switch (eventType[0]) {
                                // Event 1 is a cancel and ends with -7004.
                                case 1:
                                    playKeyTone();
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(-7004);
                                    return;

                                // Events 2 and 3 confirm. The session ends only if the current
                                // digit count equals one of the allowed lengths; otherwise the
                                // press is ignored and entry continues. Example: allowed lengths
                                // {4, 6} with 5 digits entered does nothing. An empty buffer can
                                // end only if 0 is allowed, and then reports -7003.
                                case 2:
                                case 3:
                                    playKeyTone();
                                    if (pinLength != null) {
                                        for (int len : pinLength) {
                                            if (len == pinBuffer.toByteArray().length) {
                                                pinControl.exit_check();
                                                pinControl.hide_surface();
                                                LogUtils.debug("上报确认按键");
                                                stopPinInput();
                                                callback.onResult(pinBuffer.toByteArray().length > 0 ?
                                                        0 : -7003);
                                                return;
                                            }
                                        }
                                    } else {
                                        pinControl.exit_check();
                                        pinControl.hide_surface();
                                        stopPinInput();
                                        callback.onResult(pinBuffer.toByteArray().length > 0 ?
                                                0 : -7003);
                                    }
                                    break;
                                // In events 4 and 5, a digit (4) is counted with a 0x2A
                                // placeholder and reported as 0x2A, and a clear key (5) follows
                                // clearMode.
                                case 4:
                                case 5:
                                    playKeyTone();
                                    if (eventType[0] == 4) {
                                        pinBuffer.write((byte) 0x2A);
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinMaskMode)) {
                                            pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                        }
                                        callback.onKey((byte) 0x2A);
                                    } else {
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(clearMode)) {
                                            pinBuffer.backspace();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinMaskMode)) {
                                                pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                            }
                                            callback.onKey((byte) 8);
                                        } else {
                                            pinBuffer.reset();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinMaskMode)) {
                                                pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                            }
                                            callback.onKey((byte) -2);
                                        }
                                    }
                                    break;
                                // Event 6 is a timeout; any other event type ends with -7999.
                                case 6:
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(-7009);
                                    return;
                                default:
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(-7999);
                            }
                        }
                    }
                };
            } else {
                // Driver path. ddi_pin_input_press returns -3 while no key is waiting, 0 with the
                // key in keyBuf[0], -5 for a driver-side cancel, and 1 or -2 for a timeout. Any
                // other value ends with -7999.
                task = new TimerTask() {

                    int ret;
                    byte keyBuf[] = new byte[2];

                    @Override
                    public void run() {
                        // Zeroed each tick so keyBuf never carries the previous tick's key into
                        // this one.
                        java.util.Arrays.fill(keyBuf, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyBuf);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            case -3:
                                // no key pressed yet
                                break;
                            case -5:
                                playKeyTone();
                                stopPinInput();
                                callback.onResult(-7004);
                                break;
                            case 0:
                                playKeyTone();
                                // Enter ends the session only when the digit count is one of the
                                // allowed lengths, as in the PinControl path; otherwise nothing
                                // happens.
                                if (keyBuf[0] == 0x0D) {
                                    for (int len : pinLength) {
                                        if (len == pinBuffer.toByteArray().length) {
                                            stopPinInput();
                                            callback.onResult(pinBuffer.toByteArray().length > 0 ?
                                                    0 : -7003);
                                            return;
                                        }
                                    }
                                } else if (keyBuf[0] == 0x18) {
                                    stopPinInput();
                                    callback.onResult(-7004);
                                } else if (keyBuf[0] == (byte) 0xfe) {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(clearMode)) {
                                        pinBuffer.backspace();
                                        callback.onKey((byte) 8);
                                    } else {
                                        pinBuffer.reset();
                                        callback.onKey((byte) -2);
                                    }
                                } else {
                                    // Any other byte is stored and reported as the driver returned
                                    // it.
                                    pinBuffer.write(keyBuf[0]);
                                    callback.onKey(keyBuf[0]);
                                }
                                break;

                            case 1:
                            case -2:
                                stopPinInput();
                                callback.onResult(-7009);
                                break;

                            default:
                                stopPinInput();
                                callback.onResult(-7999);
                                break;
                        }

                    }
                };
            }

            inputTimer.schedule(task, 0, 200);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Cleanup runs before the callback, and the caller also receives -1, so both channels
            // report the failure.
            stopPinInput();
            if (callback != null) {
                callback.onResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
        return 0;
    }


    /**
     * Collects a PIN, then computes an encrypted online PIN block with the PIN key of master
     * wkeyIndex and a PAN block built from pan, which must be at least 13 ASCII characters. After
     * a successful entry, new firmware computes the block for DES, SM4 or DUKPT, and old firmware
     * for DES only. The block is sent with code 0. An absent key gives -7001 and other failures
     * -7999, each with 8 zero bytes. Non-zero entry results are passed through with 8 zero bytes.
     */
    @Override
    public int inputOnlinePin(int[] pinLength, int inputTimeout, byte[] pan, int wkeyIndex, PinAlgorithmModeEnum algorithm, OnPinPadInputListener keyPadListener) {
        try {
            // Validation failures call stopPinInput and return -2 without starting a session.
            if (pan == null || pan.length == 0 || pan.length < 13 || pinLength == null ||
                    pinLength.length == 0 || inputTimeout < 0 || wkeyIndex < 0 || algorithm == null || keyPadListener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }

            return startPinInput(pinLength, inputTimeout, new PinInputCallback() {
                @Override
                public void onResult(int resultCode) {
                    LogUtils.debug("onInputResult retCode:{}", resultCode);

                    if (resultCode == 0) {

                        byte pinBlock[] = new byte[8];
                        KeyStore2 store = new KeyStore2();

                        KeyEntry keyEntry = store.find(wkeyIndex);
                        store.close();
                        // DUKPT does not need a store entry here; without one, tpkIdx stays 0.
                        if (keyEntry == null && !AlgorithmModeEnum.DUKPT.equals(algorithmMode)) {
                            LogUtils.error("没有tpk密钥");
                            resultCode = -7001;

                        } else {

                            int tpkIdx = 0;
                            if (keyEntry != null) {
                                tpkIdx = keyEntry.getPinKeyIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }

                            byte[] panBlock6 = new byte[8];
                            if (pan != null) {

                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(pan));
                                // PAN block: the 12 digits before the last character are
                                // hex-decoded into 6 bytes, placed after two zero bytes. Example:
                                // "4123456789012345" uses "345678901234", giving 00 00 34 56 78 90
                                // 12 34.
                                String tempStr = ByteUtils.asciiByteArray2String(pan);
                                byte[] subData = ByteUtils.hexString2ByteArray(tempStr.substring(tempStr.length() - 13, tempStr.length() - 1));
                                System.arraycopy(subData, 0, panBlock6, 2, 6);
                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock6));
                            }

                            int ret = -1;
                            if (!newInterface) {

                                // Old firmware has only a DES case; other modes leave ret at -1
                                // and report -7999.
                                switch (algorithmMode) {

                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, panBlock6, pinBlock);
                                        break;

                                }
                            } else {
                                int result[] = new int[1];
                                Ddi.ddi_innerkey_open();
                                switch (algorithmMode) {
                                    case DES:
                                        // Algorithm code 0 for DES with block length 8. CBC is
                                        // requested when cipherMode is CBC, and iv is consumed.
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkIdx,
                                                (byte) (cipherMode == CipherModeEnum.CBC ? 1 : 0), iv,
                                                8, panBlock6, result, pinBlock);
                                        iv = null;
                                        break;
                                    case SM4:

                                        // SM4 uses a 16-byte block: the 8-byte PAN block goes into
                                        // bytes 8..15 after eight zero bytes. pinBlock grows to 16
                                        // bytes, so the listener receives 16 bytes in this mode.
                                        int plainLen = 16;
                                        byte[] plainBlock16 = new byte[plainLen];
                                        pinBlock = new byte[plainLen];
                                        System.arraycopy(panBlock6, 0, plainBlock16, 8, 8);

                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, tpkIdx, (byte)
                                                (cipherMode == CipherModeEnum.CBC ? 1 : 0), iv, 16, plainBlock16, result, pinBlock);
                                        iv = null;
                                        break;

                                    case DUKPT:
                                        // DUKPT uses wkeyIndex itself, not the store, and 10..19
                                        // select group 1. Its PAN block is the same 6 bytes
                                        // without the two leading zeros.
                                        int dukptIdx = wkeyIndex;
                                        byte bdkIdx = 0;
                                        if (dukptIdx >= 10) {
                                            bdkIdx = 1;
                                            dukptIdx = dukptIdx - 10;
                                        }

                                        byte[] panBlock = new byte[6];
                                        if (pan != null) {
                                            LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(pan));
                                            String panStr = ByteUtils.asciiByteArray2String(pan);
                                            byte[] subData = ByteUtils.hexString2ByteArray(panStr.substring(panStr.length() - 13, panStr.length() - 1));
                                            System.arraycopy(subData, 0, panBlock, 0, 6);
                                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock));
                                        }

                                        Ddi.ddi_dukpt_open();
                                        // The DUKPT session is opened and closed inside the
                                        // innerkey session opened above.
                                        ret = Ddi.ddi_dukpt_get_pin(bdkIdx, dukptIdx, 0, panBlock, pinBlock);
                                        Ddi.ddi_dukpt_close();
                                        break;

                                }
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            // Only -7001 is kept as a distinct error; every other non-zero native
                            // code becomes -7999.
                            if (ret == 0) {
                                resultCode = 0;
                            } else if (ret == -7001) {
                                resultCode = -7001;

                            } else resultCode = -7999;
                        }


                        // Driver PIN entry is cancelled after the block is computed, on success
                        // and on failure.
                        int ret = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);

                        if (resultCode == 0) {
                            keyPadListener.onInputResult(0, pinBlock);

                        } else if (resultCode == -7001) {
                            keyPadListener.onInputResult(-7001, new byte[8]);
                        } else {
                            keyPadListener.onInputResult(-7999, new byte[8]);
                        }


                    } else {

                        Ddi.ddi_pin_input_cancel();

                        keyPadListener.onInputResult(resultCode, new byte[8]);
                    }

                }

                @Override
                public void onKey(byte PressKey) {

                    keyPadListener.onSendKey(PressKey);

                }


            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Collects a PIN without producing a PIN block: the listener receives the entry result with 8
     * zero bytes. External pads receive the first and last elements of pinLength as minimum and
     * maximum exactly as given, so the array is expected to be sorted, and key echoes from the
     * external pad are dropped. The internal path runs startPinInput and forwards each key.
     */
    @Override
    public int inputOfflinePin(int[] pinLength, int inputTimeout, OnPinPadInputListener keyPadListener) {
        try {
            if (keyPadListener == null || pinLength == null || pinLength.length == 0 ||
                    inputTimeout < 0) {
                stopPinInput();
                return -2;
            }


            if (padType == PinPadTypeEnum.EXTERNAL) {

                return externalPinPad.inputOfflinePin(pinLength[0], pinLength[pinLength.length - 1], inputTimeout, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                        // The data from the external pad is logged and replaced with 8 zero bytes.
                        keyPadListener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte PressKey) {
                    }
                });

            }


            return startPinInput(pinLength, inputTimeout, new PinInputCallback() {
                @Override
                public void onResult(int resultCode) {
                    keyPadListener.onInputResult(resultCode, new byte[8]);
                }

                @Override
                public void onKey(byte PressKey) {
                    keyPadListener.onSendKey(PressKey);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Starts online PIN entry on the external pad with explicit length limits, using algorithmMode
     * and an 8-byte PAN block built as in inputOnlinePin. A minimum below 4, a maximum above 12 or
     * a PAN under 13 characters gives -2, and DUKPT is refused with -2. externalPinPad is used
     * whatever padType is. The wrapper stored in extInputListener marks the entry as running for
     * isInputting and cancelInput.
     */
    @Override
    public int inputPinExternal(int desMode, int pinMinLength, int pinMaxLength, String panBlock, int inputTimeout, OnPinPadInputListener pinPadlistener) {



        if (pinMinLength < 4 || pinMaxLength > 12 || panBlock == null || panBlock.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }

        if (algorithmMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }

        this.extInputListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int i, byte[] bytes) {
                int code = i;
                // External code -6 is reported as -7004, the cancel code used elsewhere; other
                // codes pass through unchanged.
                if (i == -6) {
                    code = -7004;
                }
                pinPadlistener.onInputResult(code, bytes);

                // Cleared after delivery, so isInputting returns to false and a later cancelInput
                // does not report a second time.
                extInputListener = null;
            }

            @Override
            public void onSendKey(byte b) {

            }
        };

        byte[] pan = new byte[8];
        // Example: "6222021234567890123" (19 characters) takes substring(6, 18) = "123456789012",
        // giving 00 00 12 34 56 78 90 12.
        String str = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);
        byte[] subPan = ByteUtils.hexString2ByteArray(str);
        System.arraycopy(subPan, 0, pan, 2, 6);

        int ret = externalPinPad.inputOnlinePin(desMode, algorithmMode, pinMinLength, pinMaxLength, pan, inputTimeout, extInputListener);
        LogUtils.debug("inputPinExt {}", ret);

        return ret;
    }


    /**
     * Reads the integer property mode from /assets/pinpad.properties on the class path. A missing
     * file, an absent or empty value, or a read error gives 0. A non-numeric value raises
     * NumberFormatException, which is not among the caught types and propagates to the caller.
     */
    private int readPinpadMode() {
        try {
            String sRet;
            InputStream is = this.getClass().getResourceAsStream("/assets/pinpad.properties");
            if (is == null) {
                return 0;
            }

            Properties prop = new Properties();
            prop.load(is);

            sRet = prop.getProperty("mode");
            if (!TextUtils.isEmpty(sRet)) {
                int mode = Integer.valueOf(sRet);
                return mode;
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return 0;
    }


    /**
     * Tears down whatever the session used and can be called repeatedly. It cancels the timer and
     * closes PinControl when that path was active. For a custom layout it exits pin mode, closes
     * the key device and clears layoutSet. It neither clears pendingCallback nor cancels driver
     * PIN input; the callbacks call ddi_pin_input_cancel themselves.
     */
    private void stopPinInput() {
        if (inputTimer != null) {
            inputTimer.cancel();
            inputTimer = null;
        }

        // Same condition as the path choice. It is evaluated before layoutSet is cleared below; in
        // the other order, a layout session would also be torn down as a PinControl one.
        if (DeviceFeatures.isPinControlSupported() && !layoutSet) {
            if (pinControl != null) {
                pinControl.exit_check();
                pinControl.hide_surface();
                pinControl.close_pincontrol();
            }
        }
        if (layoutSet) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();
            layoutSet = false;
        }
    }

    /**
     * Starts driver PIN entry with the smallest and largest allowed length and the timeout,
     * applies keyboardMode, and resets the buffer. On the PinControl path it also opens and shows
     * a new PinControl pad. The result of ddi_pin_input is only logged, so a refusal surfaces
     * later through the polling task.
     */
    private void prepareInput(int[] pinLength, int inputTimeout) {
        // Sorting a copy leaves the caller's array as it is.
        int[] tmpLen = Arrays.copyOf(pinLength, pinLength.length);
        Arrays.sort(tmpLen);
        int min = tmpLen[0];
        int max = tmpLen[Math.max(0, (tmpLen.length - 1))];

        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);

        int ret = Ddi.ddi_pin_input(min, max, inputTimeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);
        try {
            if (keyboardMode != null) {
                switch (keyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }

        if (layoutSet) {
            // With a custom layout, the key device is opened here for ddi_pin_input_press polling,
            // and stopPinInput closes it.
            Ddi.ddi_key_open();
        }
        pinBuffer = new AutoIncreaseBuffer();
        if (DeviceFeatures.isPinControlSupported() && !layoutSet) {
            pinControl = new PinControl();
            pinControl.open_pincontrol();
            pinControl.set_asterisk_count(min, max);

            // the properties file overrides the configured view mode
            int pinMode = readPinpadMode();
            // Example: with no properties file, pin mode is 0, so a viewMode whose ordinal is 1
            // sets pin mode 1. With viewMode null, pin mode stays 0.
            if (pinMode == 0) {
                if (viewMode != null) {
                    pinMode = viewMode.ordinal();
                }
            }

            pinControl.set_pinmode(pinMode);
            pinControl.show_new_pad();
        }
    }


    /**
     * True while a PIN session's timer is alive with its callback set, or while an external PIN
     * entry awaits its result. inputText sessions do not count, because inputText clears
     * pendingCallback.
     */
    @Override
    public boolean isInputting() {
        try {
            return (pendingCallback != null && inputTimer != null) || extInputListener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops any internal session and, if it was still running, tells its callback -7004 once
     * before dropping it. For an external pad it also cancels the pad's operation and reports
     * -7004 through the pending wrapper, which then clears itself. Returns true unless an
     * exception occurs, even when nothing was running.
     */
    @Override
    public boolean cancelInput() {
        try {
            // Captured before stopPinInput sets the timer to null. A session that already ended on
            // its own has a null timer, so its callback is not called a second time.
            boolean running = inputTimer != null;
            stopPinInput();
            // A still running input's callback hears -7004 once and is then dropped, so a later
            // result cannot reach it again.
            if (pendingCallback != null) {
                if (running) {
                    pendingCallback.onResult(-7004);
                }
                pendingCallback = null;
            }


            if (padType == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                externalPinPad.cancelOperation();
                if (extInputListener != null) {
                    extInputListener.onInputResult(-7004, null);
                }
            }
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills srcData in place with random bytes from the security module and returns 0, or -1 on
     * failure.
     */
    @Override
    public int getRandomNum(byte[] srcData) {
        if (srcData == null || srcData.length == 0) return -2;
        try {
            int ret = Ddi.ddi_security_rand(srcData.length, srcData);
            if (ret == 0) return 0;
            else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Encrypts part of a track data block with the TD work key of master wKeyIdx, leaving the last
     * byte in clear. For DES, the 8 bytes ending just before the final byte are replaced in a copy
     * of the first oriTrackLen bytes. For SM4 the 16 bytes before the final byte are replaced the
     * same way. Shorter SM4 data is padded with 0xFF to one block and returned as 17 bytes.
     * Encryption goes through calcByWKey, so cipherMode and iv apply.
     */
    @Override
    public byte[] encryptTrackData(int wKeyIdx, byte[] in, int oriTrackLen) {
        try {
            if (wKeyIdx < 0 || in == null || in.length == 0 || in.length < oriTrackLen || oriTrackLen <= 0) {
                return null;
            }

            byte encryptByte[];
            byte realByte[];
            int start = 0;
            boolean residual = false;

            switch (algorithmMode) {
                case DES:
                    if (in.length < 9 || oriTrackLen < 9 || in.length < oriTrackLen) {
                        return null;
                    }

                    realByte = Arrays.copyOfRange(in, 0, oriTrackLen);
                    // Example: oriTrackLen 20 gives start 11; bytes 11..18 are encrypted and byte
                    // 19 stays as it is.
                    start = realByte.length - 9;
                    encryptByte = Arrays.copyOfRange(realByte, start, start + 8);
                    break;
                case SM4:
                    realByte = Arrays.copyOfRange(in, 0, oriTrackLen);
                    // Example: 10 bytes of track data put bytes 0..8 into the block and fill the
                    // other 7 bytes with 0xFF. The result is 16 cipher bytes followed by the
                    // original byte 9.
                    if (realByte.length < 17) {
                        encryptByte = new byte[16];
                        Arrays.fill(encryptByte, (byte) 0xFF);
                        // This is sized by realByte, which is below 17 bytes here.
                        System.arraycopy(realByte, 0, encryptByte, 0, realByte.length - 1);
                        residual = true;
                    } else {

                        // Example: 40 bytes give start 23; bytes 23..38 are encrypted and byte 39
                        // stays as it is.
                        start = realByte.length - 17;
                        encryptByte = Arrays.copyOfRange(realByte, start, start + 16);
                    }
                    break;
                default:
                    return null;

            }

            byte[] dst = calcByWKey(wKeyIdx, WorkKeyTypeEnum.TDKEY, encryptByte, encryptByte.length, CalcModeEnum.ENCRYPT);
            if (dst != null) {
                if (residual) {
                    byte[] outData = new byte[17];
                    System.arraycopy(dst, 0, outData, 0, dst.length);
                    outData[16] = realByte[realByte.length - 1];
                    return outData;
                } else {
                    System.arraycopy(dst, 0, realByte, start, dst.length);
                    return realByte;
                }
            } else return null;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * ecb des MAC
     */
    private byte[] calcEcbMacDes(int mKeyIdx, byte[] macDataBlock, DesKeyModeEnum desKeyModeEnum) {
        // Builds the ECB-style MAC in these steps. XOR all zero-padded 8-byte blocks and write the
        // 8-byte result as 16 uppercase hex characters. Encrypt the first 8 characters with the
        // MAC key and XOR the result with the last 8. Encrypt again and return the first 8
        // uppercase hex characters of that cipher as ASCII bytes. Encryption uses desByWKey, so
        // desKeyModeEnum picks the whole key or one half.
        byte macTempData[] = null;
        if (macDataBlock == null) return null;
        // Example: 13 bytes are padded to 16, so two blocks are XORed.
        int length = (macDataBlock.length + 7) / 8 * 8;
        byte[] padDate = new byte[length];
        System.arraycopy(macDataBlock, 0, padDate, 0, macDataBlock.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(padDate));

        byte[] sourceTemp = new byte[8];

        for (int i = 0; i < length / 8; i++) {
            sourceTemp = ByteUtils.xor8(sourceTemp, Arrays.copyOfRange(padDate, i * 8, (i * 8) + 8));
            if (sourceTemp == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(sourceTemp));
        // Hex text, not the raw bytes, is encrypted: the 8 XOR bytes become 16 ASCII characters,
        // split into two 8-byte halves.
        String destStr = ByteUtils.byteArray2HexString(sourceTemp).toUpperCase();
        byte[] destBytes = ByteUtils.string2ASCIIByteArray(destStr);
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(destBytes));

        byte[] firstTemp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(
                destBytes, 0, 8), 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);

        if (firstTemp != null) {
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(firstTemp));
            byte[] SourceTempLastByte = ByteUtils.xor8(firstTemp, Arrays.copyOfRange
                    (destBytes, 8, (8 * 2)));
            if (SourceTempLastByte == null) {
                return null;
            }
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(SourceTempLastByte));
            // The intermediate cipher is wiped once it has been folded into the second half.
            Arrays.fill(firstTemp, (byte) 0);
            macTempData = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, SourceTempLastByte, 8,
                    desKeyModeEnum, CalcModeEnum.ENCRYPT);
        } else return null;

        if (macTempData != null) {

            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(macTempData));
            String ecb = ByteUtils.byteArray2HexString(macTempData).toUpperCase();
            destBytes = ByteUtils.string2ASCIIByteArray(ecb);
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(destBytes));
            // Only the first 8 of the 16 hex characters are kept, i.e. the first 4 cipher bytes in
            // text form.
            destBytes = Arrays.copyOfRange(destBytes, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(destBytes));
            return destBytes;

        } else return null;
    }


    /**
     * ecb sm4 MAC
     */
    private byte[] calcEcbMacSm4(int mKeyIdx, byte[] macDataBlock) {
        // Same construction with 16-byte blocks. The XOR result becomes 32 hex characters, the
        // first 16 are encrypted, XORed with the last 16 and encrypted again, and the first 8 hex
        // characters of the final cipher are returned as ASCII. Encryption goes through
        // calcByWKey, so algorithmMode, cipherMode and iv apply to each step.
        byte macTempData[] = null;
        if (macDataBlock == null) return null;
        int length = (macDataBlock.length + 15) / 16 * 16;
        byte[] padDate = new byte[length];
        System.arraycopy(macDataBlock, 0, padDate, 0, macDataBlock.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(padDate));

        byte[] sourceTemp = new byte[16];

        for (int i = 0; i < length / 16; i++) {
            sourceTemp = ByteUtils.xor16(sourceTemp, Arrays.copyOfRange(padDate, i * 16, (i * 16) + 16));
            if (sourceTemp == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(sourceTemp));
        String destStr = ByteUtils.byteArray2HexString(sourceTemp).toUpperCase();
        byte[] destBytes = ByteUtils.string2ASCIIByteArray(destStr);
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(destBytes));

        byte[] firstTemp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(
                destBytes, 0, 16), 16, CalcModeEnum.ENCRYPT);

        if (firstTemp != null) {
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(firstTemp));
            byte[] SourceTempLastByte = ByteUtils.xor16(firstTemp, Arrays.copyOfRange
                    (destBytes, 16, (16 * 2)));
            if (SourceTempLastByte == null) {
                return null;
            }
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(SourceTempLastByte));
            Arrays.fill(firstTemp, (byte) 0);
            macTempData = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, SourceTempLastByte, 16,
                    CalcModeEnum.ENCRYPT);
        } else return null;

        if (macTempData != null) {

            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(macTempData));
            String ecb = ByteUtils.byteArray2HexString(macTempData).toUpperCase();
            destBytes = ByteUtils.string2ASCIIByteArray(ecb);
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(destBytes));
            destBytes = Arrays.copyOfRange(destBytes, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(destBytes));
            return destBytes;

        } else return null;
    }

    /**
     * cbc des MAC; tries the native MAC command first.
     */
    private byte[] calcCbcMacDes(int mKeyIdx, byte[] macDataBlock, DesKeyModeEnum desKeyModeEnum) {

        // CBC MAC with the MAC key of master mKeyIdx. External pads receive the zero-padded data
        // through calcMacE99. Internally the native MAC command is tried first with the unpadded
        // data. If that fails, the MAC is computed in Java: each padded block is XORed with the
        // previous result and encrypted with desByWKey, and the final 8 bytes are returned.
        if(macDataBlock == null) return null;

        if(padType == PinPadTypeEnum.EXTERNAL){

            int len = (macDataBlock.length + 7) / 8 * 8;
            byte [] srcData = new byte[len];
            System.arraycopy(macDataBlock,0,srcData,0,macDataBlock.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));
            return externalPinPad.calcMacE99(mKeyIdx,WorkKeyTypeEnum.MACKEY,srcData,len);

        }else {

            byte []innerMac=new byte[8];


            int ret=innerMacCommand(MacAlgorithmModeEnum.CBC,mKeyIdx,WorkKeyTypeEnum.MACKEY,macDataBlock,innerMac);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}",ret);
            if(ret==0){
                return innerMac;
            }

            int length = (macDataBlock.length + 7) / 8 * 8;
            byte[] padDate = new byte[length];
            System.arraycopy(macDataBlock, 0, padDate, 0, macDataBlock.length);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(padDate));

            byte[] sourceTemp = new byte[8];
            byte xorResult[];
            for (int i = 0; i < length / 8; i++) {
                xorResult = ByteUtils.xor8(sourceTemp, Arrays.copyOfRange(padDate, i * 8, (i * 8) + 8));
                if (xorResult == null) {
                    return null;
                }

                // The previous chain value is wiped before being replaced.
                Arrays.fill(sourceTemp,(byte)0);
                sourceTemp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xorResult, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
            }


            if (sourceTemp != null) {
                LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(sourceTemp));
                return sourceTemp;
            } else return null;

        }
    }


    /**
     * cbc sm4 MAC
     */
    private byte[] calcCbcMacSm4(int mKeyIdx, byte[] macDataBlock) {

        // SM4 CBC MAC computed in Java over zero-padded 16-byte blocks. Each block is XORed with
        // the previous cipher and encrypted through calcByWKey, and the first 8 bytes of the final
        // block are returned. There is no native attempt and no external branch here.
        if (macDataBlock == null) return null;

        int length = (macDataBlock.length + 15) / 16 * 16;
        byte[] padDate = new byte[length];
        System.arraycopy(macDataBlock, 0, padDate, 0, macDataBlock.length);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(padDate));

        byte[] sourceTemp = new byte[16];
        byte xorResult[];
        for (int i = 0; i < length / 16; i++) {
            xorResult = ByteUtils.xor16(sourceTemp, Arrays.copyOfRange(padDate, i * 16, (i * 16) + 16));
            if (xorResult == null) {
                return null;
            }
            Arrays.fill(sourceTemp, (byte) 0);
            sourceTemp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xorResult, 16, CalcModeEnum.ENCRYPT);

        }

        if (sourceTemp != null) {
            sourceTemp = Arrays.copyOfRange(sourceTemp, 0, 8);
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(sourceTemp));
            return sourceTemp;
        } else return null;

    }

    /**
     * 9606 des MAC
     */
    private byte[] calcMac9606Des(int mKeyIdx, byte[] macDataBlock, DesKeyModeEnum desKeyModeEnum) {
        // XORs all zero-padded 8-byte blocks and encrypts the result once with the MAC key through
        // desByWKey, returning the 8 raw cipher bytes. Unlike the ECB variant, no hex conversion
        // is involved.
        if (macDataBlock == null) return null;
        int length = (macDataBlock.length + 7) / 8 * 8;
        byte[] padDate = new byte[length];
        System.arraycopy(macDataBlock, 0, padDate, 0, macDataBlock.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(padDate));

        byte[] sourceTemp = new byte[8];
        for (int i = 0; i < length / 8; i++) {
            sourceTemp = ByteUtils.xor8(sourceTemp, Arrays.copyOfRange(padDate, i * 8, (i * 8) + 8));
            if (sourceTemp == null) return null;
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(sourceTemp));
        sourceTemp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, sourceTemp, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        if (sourceTemp != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(sourceTemp));
            return sourceTemp;
        } else return null;

    }

    /**
     * 9606 sm4 MAC
     */
    private byte[] calcMac9606Sm4(int mKeyIdx, byte[] macDataBlock) {

        // Same as the DES 9606 MAC with 16-byte blocks and calcByWKey; returns the first 8 bytes
        // of the 16-byte cipher.
        if (macDataBlock == null) return null;
        int length = (macDataBlock.length + 15) / 16 * 16;
        byte[] padDate = new byte[length];
        System.arraycopy(macDataBlock, 0, padDate, 0, macDataBlock.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(padDate));

        byte[] sourceTemp = new byte[16];

        for (int i = 0; i < length / 16; i++) {
            sourceTemp = ByteUtils.xor16(sourceTemp, Arrays.copyOfRange(padDate, i * 16, (i * 16) + 16));
            if (sourceTemp == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(sourceTemp));
        sourceTemp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, sourceTemp, 16, CalcModeEnum.ENCRYPT);
        if (sourceTemp != null) {

            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(sourceTemp));
            sourceTemp = Arrays.copyOfRange(sourceTemp, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(sourceTemp));
            return sourceTemp;

        } else return null;

    }

    /**
     * x919 MAC; tries the native MAC command first.
     */
    private byte[] calcX919Mac(int mKeyIdx, byte[] macDataBlock) {

        // External pads receive zero-padded data through calcMacE919. Internally the native
        // command is tried first. The Java fallback runs a CBC chain with the first key half,
        // decrypts the last block with the second half, and encrypts it again with the first half.
        // It returns the 8-byte result, or null when any step fails.
        if (macDataBlock == null) return null;

        if (padType == PinPadTypeEnum.EXTERNAL) {

            int len = (macDataBlock.length + 7) / 8 * 8;
            byte[] srcData = new byte[len];
            System.arraycopy(macDataBlock, 0, srcData, 0, macDataBlock.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(srcData));
            return externalPinPad.calcMacE919(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, len);

        } else {

            byte[] innerMac = new byte[8];
            int ret = innerMacCommand(MacAlgorithmModeEnum.X919, mKeyIdx, WorkKeyTypeEnum.MACKEY, macDataBlock, innerMac);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", ret);
            if (ret == 0) return innerMac;

            int length = (macDataBlock.length + 7) / 8 * 8;
            byte[] padDate = new byte[length];
            System.arraycopy(macDataBlock, 0, padDate, 0, macDataBlock.length);
            LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(padDate));

            byte[] sourceTemp = new byte[8];
            byte xorResult[];
            for (int i = 0; i < length / 8; i++) {
                xorResult = ByteUtils.xor8(sourceTemp, Arrays.copyOfRange(padDate, i * 8, (i * 8) + 8));
                if (xorResult == null) return null;
                Arrays.fill(sourceTemp, (byte) 0);
                sourceTemp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, xorResult, xorResult.length,
                        DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);

                // A failed chain step stops the calculation at once.
                if (sourceTemp == null) return null;

            }

            sourceTemp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, sourceTemp, sourceTemp.length,
                    DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);

            if (sourceTemp != null) {
                sourceTemp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, sourceTemp, sourceTemp.length, DesKeyModeEnum.KEY_FIRST,
                        CalcModeEnum.ENCRYPT);
            }

            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(sourceTemp));
            return sourceTemp;

        }
    }


    /**
     * Calculates a MAC through the native ioctl command.
     * Request layout: algorithm(1) + reserved(4) + key index(4) + data length(4) + data.
     */
    private int innerMacCommand( MacAlgorithmModeEnum macAlgorithmModeEnum,int mKeyIdx,
                                 WorkKeyTypeEnum wkeyType,byte []macData,byte[] mac){

        // Example: 20 bytes of data give totalLen 33, with bytes 0..12 as the header. The buffer
        // is 64 bytes longer than the data, and only the first totalLen bytes are meaningful.
        // Modes other than CBC and X919 return -6 and an unknown master returns -1; both send the
        // callers to their Java fallback.
        int wLen[] = new int[1];
        int algorithm=0;
        byte []def=new byte[macData.length+64];
        switch (macAlgorithmModeEnum) {
            case CBC:
                algorithm=4;
                break;
            case X919:
                algorithm=5;
                break;
            default:
                return -6;

        }

        def[0]=(byte)algorithm;
        def[1]=0x00;
        def[2]=0x00;
        def[3]=0x00;
        def[4]=0x00;

        KeyStore2 store = new KeyStore2();
        KeyEntry keyEntry = store.find(mKeyIdx);
        store.close();
        if (keyEntry == null) {
            return -1;
        }

        int realWKey = 0;
        if (wkeyType == WorkKeyTypeEnum.MACKEY) {
            realWKey = keyEntry.getMacKeyIndex();
        } else if (wkeyType == WorkKeyTypeEnum.TDKEY) {
            realWKey = keyEntry.getTdKeyIndex();
        } else if (wkeyType == WorkKeyTypeEnum.PINKEY) {
            realWKey = keyEntry.getPinKeyIndex();
        } else {
            realWKey = keyEntry.getEncKeyIndex();
        }
        LogUtils.debug("readIdx {}", realWKey);
        // The request carries the work key slot, not the master index. Both integers are encoded
        // by ByteUtils.intToBytes.
        byte []keyIdx=ByteUtils.intToBytes(realWKey);
        byte []dataLen=ByteUtils.intToBytes(macData.length);

        System.arraycopy(keyIdx,0,def,5,4);
        System.arraycopy(dataLen,0,def,9,4);
        System.arraycopy(macData,0,def,13,macData.length);

        int totalLen=13+macData.length;

        Ddi.ddi_innerkey_open();
        int ret=Ddi.ddi_innerkey_ioctl_for_java(9,totalLen,def,wLen,mac);
        Ddi.ddi_innerkey_close();

        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}",ret,wLen[0]);

        return ret;
    }

    /**
     * Null is ignored. The new mode affects every later crypto, MAC and PIN block call until it is
     * changed again.
     */
    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmModeEnum) {
        if(algorithmModeEnum == null) return;

        this.algorithmMode = algorithmModeEnum;
    }

    /**
     * Null is ignored. The value is read at each operation, not stored per key.
     */
    @Override
    public void setCipherMode(CipherModeEnum cipherModeEnum) {
        if(cipherModeEnum == null) return;

        this.cipherMode = cipherModeEnum;
    }

    /**
     * Stores the caller's array reference. Most operations set the field to null after use, so set
     * it before each CBC call. Null is ignored, so this setter cannot clear an earlier vector.
     */
    @Override
    public void setCipherInitializationVector(byte[] tmpIv) {
        if(tmpIv == null) return;

        this.iv = tmpIv;
    }

    /**
     * Only stored here; it reaches the driver when a layout is set or a PIN session starts.
     */
    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum mode) {

        if (mode == null) return;
        this.keyboardMode = mode;
    }

    /**
     * Also pushed to the driver at once: CLEAR sends 0, and BACKSPACE or any other mode sends 1.
     * Driver errors are printed and otherwise ignored, and the field keeps the new value.
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum mode) {

        if (mode == null) return;

        this.clearMode = mode;
        try {
            Ddi.ddi_pin_set_clear_mode((this.clearMode.equals(PinKeyboardClearModeEnum.CLEAR) ? 0 : 1));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Read only by the PinControl path.
     */
    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum mode) {

        if (mode == null) return;
        this.pinMaskMode = mode;
    }

    /**
     * Read by prepareInput as a fallback pin mode.
     */
    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum mode) {

        if (mode == null) return;

        this.viewMode = mode;
    }


    /**
     * Injects a DUKPT key with its KSN. Needs new firmware (-1 otherwise). Indexes 0..19 are split
     * into two groups of ten, and 20 or more gives -7002. BDK is sent as type 2 and any other key
     * type as 1, together with the first keyLen bytes of keyBuff. keyLen is narrowed to a byte and
     * is checked only against keyBuff.length. Returns 0 or -1.
     */
    @Override
    public int dukptKeyInject(int wKeyIdx, DukptKeyTypeEnum dukptKeyTypeEnum, byte[] keyBuff, int keyLen, byte[] KSN) {
        if (wKeyIdx < 0 || dukptKeyTypeEnum == null || keyBuff == null || keyBuff.length == 0 ||
                keyBuff.length < keyLen || KSN == null) {
            return -2;
        }

        try {
            if (!newInterface) return -1;

            if (wKeyIdx > 19) return -7002;
            int bdkType = 0;
            if (wKeyIdx >= 10) {
                bdkType = 1;
                wKeyIdx = wKeyIdx - 10;
            }

            // KSN is right-aligned and padded with 0xFF
            byte[] ksn = new byte[10];
            // Example: an 8-byte KSN becomes FF FF followed by its 8 bytes, and a 12-byte KSN
            // keeps its first 10 bytes.
            if (KSN.length >= 10) {
                System.arraycopy(KSN, 0, ksn, 0, 10);
            } else {
                Arrays.fill(ksn, (byte) 0xff);
                System.arraycopy(KSN, 0, ksn, 10 - KSN.length, KSN.length);
            }

            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_inject((byte) bdkType, (byte) wKeyIdx, (dukptKeyTypeEnum.equals(DukptKeyTypeEnum.BDK)) ? 2 : 1,
                    Arrays.copyOfRange(keyBuff, 0, keyLen), (byte) (keyLen), ksn, (byte) 10);
            Ddi.ddi_dukpt_close();

            LogUtils.debug("dukpt key inject return:{}", ret);
            return ret == 0 ? 0 : -1;


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Injects a DUKPT key that arrives encrypted under another key. decryptKeyIdx names a master,
     * or, when workKeyTypeEnum is given, the master whose work key slot of that type is used. The
     * key must be 16 or 24 bytes, and new firmware is needed. The request is built from tagged
     * records and sent as pinpad command 0x0F. Returns 0 or -1, -7001 for an unknown master, and
     * -7999 when cipherMode is neither ECB nor CBC or the device cannot be opened.
     */
    @Override
    public int dukptCipherKeyInject(int dukptKeyIdx, int decryptKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum dukptKeyTypeEnum,
                                    CalcModeEnum calcModeEnum, byte[] cipherData, byte[] ksn) {

        if (dukptKeyIdx < 0 || dukptKeyTypeEnum == null || decryptKeyIdx < 0 || cipherData == null || ksn == null || calcModeEnum == null)
            return -2;

        try {

            int keyLen = cipherData.length;
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIdx, decryptKeyIdx, dukptKeyTypeEnum, keyLen);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", workKeyTypeEnum, calcModeEnum, ByteUtils.byteArray2HexString(ksn));


            if (keyLen != 16 && keyLen != 24) {
                LogUtils.debug("Key length error");
                return -2;
            } else if (!newInterface) {
                return -1;
            }

            if (dukptKeyIdx > 19) return -7002;

            byte[] def = new byte[4];
            // def[3] carries the decryption algorithm, def[0] the mode and direction flags, and
            // def[2] whether the decrypting key is a work key.
            Arrays.fill(def, (byte) 0);
            // decryption algorithm
            if (algorithmMode == AlgorithmModeEnum.AES) {
                def[3] = 4;
            } else if (algorithmMode == AlgorithmModeEnum.SM4) {
                def[3] = 3;
            } else {
                def[3] = 0;
            }

            // cipher mode and direction
            if (cipherMode == CipherModeEnum.ECB) {
                // ECB encrypt leaves def[0] at 0. ECB decrypt sets 0x80, CBC encrypt 0x40 and CBC
                // decrypt 0xC0.
                if (calcModeEnum == CalcModeEnum.DECRYPT) def[0] = (byte) 0x80;
            } else if (cipherMode == CipherModeEnum.CBC) {
                if (calcModeEnum == CalcModeEnum.ENCRYPT) def[0] = (byte) 0x40;
                else def[0] = (byte) 0xc0;
            } else {
                LogUtils.debug("CipherModeEnum " + calcModeEnum + " is not support");
                return -7999;
            }

            if (workKeyTypeEnum != null) {
                def[2] = 1;
                KeyStore2 store = new KeyStore2();
                KeyEntry keyEntry = store.find(decryptKeyIdx);
                store.close();
                if (keyEntry == null) return -7001;
                int realWKey = 0;
                if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                    realWKey = keyEntry.getMacKeyIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                    realWKey = keyEntry.getTdKeyIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                    realWKey = keyEntry.getPinKeyIndex();
                } else {
                    realWKey = keyEntry.getEncKeyIndex();
                }

                decryptKeyIdx = realWKey;
                LogUtils.debug("realIdx {}", realWKey);
            }

            byte[] index = ByteUtils.intToBytes2(decryptKeyIdx);

            // When iv is unset or ECB is active, a zero vector of the block size (16 bytes for AES
            // and SM4, 8 otherwise) is stored into the field and stays there after this call. In
            // CBC, a supplied iv must match the block size; otherwise the result is -2.
            if (iv == null || cipherMode == CipherModeEnum.ECB) {
                if (algorithmMode == AlgorithmModeEnum.AES || algorithmMode == AlgorithmModeEnum.SM4) {
                    iv = new byte[16];
                } else {
                    iv = new byte[8];
                }

            } else {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(iv), iv.length);
                if (algorithmMode == AlgorithmModeEnum.AES || algorithmMode == AlgorithmModeEnum.SM4) {
                    if (iv.length != 16) return -2;
                } else if (algorithmMode == AlgorithmModeEnum.DES) {
                    if (iv.length != 8) return -2;
                }
            }



            byte dukptType = 0;
            if (dukptKeyIdx >= 10) {
                dukptType = 1;
                dukptKeyIdx = dukptKeyIdx - 10;
            }

            byte[] ksnBytes = new byte[10];
            if (ksn.length >= 10) {
                System.arraycopy(ksn, 0, ksnBytes, 0, 10);
            } else {
                Arrays.fill(ksnBytes, (byte) 0xff);
                System.arraycopy(ksn, 0, ksnBytes, 10 - ksn.length, ksn.length);
            }

            int dataIdx = 0;
            // Key data layout: type (0 for BDK, 1 otherwise), group, index within the group, key
            // length, key bytes, KSN length 10, then the KSN. Example: a 16-byte key gives 16 + 10
            // + 5 = 31 bytes.
            byte sendData[] = new byte[keyLen + ksnBytes.length + 5];
            sendData[dataIdx++] = (dukptKeyTypeEnum == DukptKeyTypeEnum.BDK) ? (byte) 0 : (byte) 1;
            sendData[dataIdx++] = dukptType;
            sendData[dataIdx++] = (byte) dukptKeyIdx;
            sendData[dataIdx++] = (byte) keyLen;
            System.arraycopy(cipherData, 0, sendData, dataIdx, keyLen);
            dataIdx += keyLen;
            sendData[dataIdx++] = (byte) 10;
            System.arraycopy(ksnBytes, 0, sendData, dataIdx, ksnBytes.length);


            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);

            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }

            dataIdx = 0;
            // Each record is a tag, a zero high length byte, the length and the value. The key
            // data record is at most 39 bytes, so all four records fit in 512 bytes.
            byte[] data = new byte[512];
            // mode
            data[dataIdx++] = 1;  //tag
            data[dataIdx++] = 0;  //len
            data[dataIdx++] = 4;
            System.arraycopy(def, 0, data, dataIdx, 4);
            dataIdx += 4;
            // decryption key index
            data[dataIdx++] = 2;  //tag
            data[dataIdx++] = 0;  //len
            data[dataIdx++] = (byte) index.length;
            System.arraycopy(index, 0, data, dataIdx, index.length);
            dataIdx += index.length;

            // iv
            data[dataIdx++] = 3;  //tag
            data[dataIdx++] = 0;  //len
            data[dataIdx++] = (byte) iv.length;
            System.arraycopy(iv, 0, data, dataIdx, iv.length);
            dataIdx += iv.length;

            // key data
            data[dataIdx++] = 4;  //tag
            data[dataIdx++] = 0;  //len
            data[dataIdx++] = (byte) sendData.length;
            System.arraycopy(sendData, 0, data, dataIdx, sendData.length);
            dataIdx += sendData.length;

            LogUtils.debug("DataLen:{}", dataIdx);

            byte[] out = new byte[128];
            int[] olen = new int[1];
            // Only the return code of command 0x0F is used; out is not inspected.
            ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 0x0F, 1, dataIdx, data, olen, out);
            LogUtils.debug("deal cmd ret:{}", ret);

            // The device is closed whatever the command returned.
            Ddi.ddi_pinpad_closedevice(0, devHandle);
            return ret == 0 ? 0 : -1;


        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * On new firmware, advances the KSN counter of a DUKPT key by 1. Invalid indexes, old firmware
     * and native errors produce no signal, since the method returns nothing.
     */
    @Override
    public void dukptKsnIncrease(int dukptKeyIdx) {
        if (dukptKeyIdx < 0) return;

        try {

            if (!newInterface) return;
            if (dukptKeyIdx > 19) return;

            byte bdkType = 0;
            if (dukptKeyIdx >= 10) {
                bdkType = 1;
                dukptKeyIdx = dukptKeyIdx - 10;
            }

            Ddi.ddi_dukpt_open();
            Ddi.ddi_dukpt_add_ksncnt(bdkType, dukptKeyIdx, (byte) 1);
            Ddi.ddi_dukpt_close();

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * On new firmware, returns the current 10-byte KSN of DUKPT key 0..19; otherwise returns null.
     * The counter value is not returned.
     */
    @Override
    public byte[] dukptCurrentKsn(int dukptKeyIdx) {
        if (dukptKeyIdx < 0) return null;

        try {

            if (!newInterface) return null;
            if (dukptKeyIdx > 19) return null;

            byte bdkType = 0;
            if (dukptKeyIdx >= 10) {
                bdkType = 1;
                dukptKeyIdx = dukptKeyIdx - 10;
            }
            byte[] ksn = new byte[10];
            int count[] = new int[1];
            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_getksn(bdkType, dukptKeyIdx, count, ksn);
            Ddi.ddi_dukpt_close();

            if (ret == 0) return ksn;
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Uses ECB with no IV.
     */
    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx, DukptKeyModeEnum dukptKeyModeEnum, byte[] data, int dataLen) {
        return dukptEncrypt(dukptKeyIdx, dukptKeyModeEnum, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    /**
     * Encrypts with a DUKPT key. The data is zero-padded to 8-byte blocks and the padded length is
     * returned, e.g. 10 bytes give 16. The iv parameter, not the iv field, is passed, so the field
     * is neither used nor cleared. Request keys are coded 0 and response keys 1; ECB is coded 0
     * and CBC 1.
     */
    @Override
    public byte[] dukptEncrypt(int dukptKeyIdx, DukptKeyModeEnum dukptKeyModeEnum, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] iv) {
        if (dukptKeyIdx < 0 || dukptKeyIdx > 19 || data == null || data.length == 0 ||
                data.length < dataLen || dukptKeyModeEnum == null || desAlgorithmModeEnum == null) return null;


        try {

            if (!newInterface) return null;

            byte bdkType = 0;
            if (dukptKeyIdx >= 10) {
                bdkType = 1;
                dukptKeyIdx = dukptKeyIdx - 10;
            }

            byte[] outData = new byte[(dataLen + 7) / 8 * 8];
            byte[] encryptData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, encryptData, 0, dataLen);

            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_encrypt(bdkType, dukptKeyIdx, (byte) (desAlgorithmModeEnum.equals(DesAlgorithmModeEnum.ECB) ? 0 : 1), iv,
                    (dukptKeyModeEnum.equals(DukptKeyModeEnum.REQUEST) ? 0 : 1), encryptData, encryptData.length, outData);
            Ddi.ddi_dukpt_close();

            if (ret == 0) return outData;
            else return null;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Encrypts account data with a DUKPT key. The mode byte combines 0x10 for the response key
     * with 1 for CBC; e.g. RESPONSE with CBC gives 0x11. The padded input is sent, but the
     * returned array is allocated with dataLen bytes. Uses the iv parameter, not the field.
     */
    @Override
    public byte[] accountEncrypt(int dukptKeyIdx, DukptKeyModeEnum dukptKeyModeEnum, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] iv) {
        if (dukptKeyIdx < 0 || dukptKeyIdx > 19 || data == null ||
                data.length == 0 || data.length < dataLen
                || dukptKeyModeEnum == null || desAlgorithmModeEnum == null) return null;

        try {
            if (!newInterface) return null;

            // high nibble: request/response key, low bit: ECB/CBC
            int lowAddr = 0;
            if (dukptKeyModeEnum.equals(DukptKeyModeEnum.REQUEST)) lowAddr = 0;
            else lowAddr = 0x10;

            int mode = 0;
            if (desAlgorithmModeEnum.equals(DesAlgorithmModeEnum.ECB)) mode = 0x00 | lowAddr;
            else mode = 0x01 | lowAddr;

            byte bdkType = 0;
            if (dukptKeyIdx >= 10) {
                bdkType = 1;
                dukptKeyIdx = dukptKeyIdx - 10;
            }

            byte[] outData = new byte[dataLen];
            byte[] encryptData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, encryptData, 0, dataLen);

            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_innerkey_account_encrypt(mode, bdkType, dukptKeyIdx, encryptData, encryptData.length, iv, outData);
            Ddi.ddi_dukpt_close();

            if (ret == 0) return outData;
            else return null;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Collects a PIN and computes the PIN block through pinpad command 0x0B, using an already
     * packed 6-byte PAN and the PIN key of master mKeyIdx. Any failure after entry, including an
     * absent key or old firmware, is reported as -7999 with 8 zero bytes. On success, the listener
     * receives the 8 bytes at offset 3 of the response. Non-zero entry results are passed on after
     * driver input is cancelled.
     */
    @Override
    public int inputOnlinePinEps(int[] pinMinMaxLen, int timeout, byte[] pan, int mKeyIdx, OnPinPadInputListener listener) {
        try {
            if (pan == null || pan.length == 0 || pan.length != 6 || pinMinMaxLen == null ||
                    pinMinMaxLen.length == 0 || timeout < 0 || mKeyIdx < 0 || listener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }

            return startPinInput(pinMinMaxLen, timeout, new PinInputCallback() {
                @Override
                public void onResult(int resultCode) {
                    LogUtils.debug("onInputResult retCode:{}", resultCode);

                    if (resultCode == 0) {

                        KeyStore2 store = new KeyStore2();

                        KeyEntry keyEntry = store.find(mKeyIdx);
                        store.close();
                        if (keyEntry == null && !AlgorithmModeEnum.DUKPT.equals(algorithmMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;

                        } else {
                            int tpkIdx = 0;
                            if (keyEntry != null) {
                                tpkIdx = keyEntry.getPinKeyIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }

                            if (!newInterface) {
                                LogUtils.error("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }


                            int[] deviceHandle = new int[10];
                            int ret = Ddi.ddi_pinpad_opendevice(0, deviceHandle);
                            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", deviceHandle[0]);

                            if (ret != 0) {
                                ret = Ddi.ddi_pin_input_cancel();
                                LogUtils.debug("ddi_pin_input_cancel result:{}", ret);

                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }


                            // Request records are a tag, two length bytes and the value. The order
                            // is: tag 1 with value 1, tag 2 with 0 and the PIN key slot, tag 3
                            // with the cipher mode, an optional tag 4 with the iv in CBC, and tag
                            // 5 with the PAN. Example: in ECB the request is 22 bytes; CBC with an
                            // 8-byte iv adds 11.
                            byte kcv[] = new byte[512];
                            int index = 0;
                            kcv[index++] = 1;
                            kcv[index++] = 0;
                            kcv[index++] = 1;
                            kcv[index++] = 1;
                            kcv[index++] = 2;
                            kcv[index++] = 0;
                            kcv[index++] = 2;
                            kcv[index++] = 0;
                            // The slot is narrowed to one byte.
                            kcv[index++] = (byte) tpkIdx;
                            kcv[index++] = 3;
                            kcv[index++] = 0;
                            kcv[index++] = 1;
                            kcv[index++] = (byte) (cipherMode == CipherModeEnum.CBC ? 1 : 0);

                            if (cipherMode == CipherModeEnum.CBC && iv != null && iv.length != 0) {

                                kcv[index++] = 4;
                                byte[] len = ByteUtils.short2ByteArrayHigh((short) iv.length);
                                kcv[index++] = len[0];
                                kcv[index++] = len[1];

                                System.arraycopy(iv, 0, kcv, index, iv.length);
                                index += iv.length;
                            }

                            kcv[index++] = 5;
                            kcv[index++] = 0;
                            kcv[index++] = 6;
                            System.arraycopy(pan, 0, kcv, index, 6);
                            index += 6;


                            LogUtils.debug("kekLen:{} data:{}", index, ByteUtils.byteArray2HexString(kcv));

                            byte[] out = new byte[128];
                            int olen[] = new int[1];
                            ret = Ddi.ddi_pinpad_deal_cmd(deviceHandle[0], 0x0B, 1, index, kcv, olen, out);
                            if (ret != 0) {
                                ret = Ddi.ddi_pin_input_cancel();
                                LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }

                            ret = Ddi.ddi_pinpad_closedevice(0, deviceHandle);
                            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", deviceHandle[0]);

                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);

                            byte pinBlock[] = new byte[8];
                            // The PIN block is read from bytes 3..10 of the response; olen is not
                            // checked.
                            System.arraycopy(out, 3, pinBlock, 0, 8);
                            listener.onInputResult(0, pinBlock);

                        }


                    } else {

                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(resultCode, new byte[8]);
                    }

                }

                @Override
                public void onKey(byte PressKey) {

                    listener.onSendKey(PressKey);

                }


            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Probes the external pad; a 0 from getDeviceInfo counts as present.
     */
    @Override
    public boolean isExistExtPinPad() {
        int result = externalPinPad.getDeviceInfo();
        return result == 0;
    }

    /**
     * Passes the display arguments straight to the external pad.
     */
    @Override
    public int externalPinPadDisp(int mode, int line, boolean revert, byte[] buf) {
        return externalPinPad.pinPadDisplay(mode, line, revert, buf);
    }

    @Override
    public String externalPinPadGetSn() {
        return externalPinPad.getSn();
    }


    /**
     * Only msg and the listener are checked; timeOut is passed to the external pad unchanged.
     */
    @Override
    public int elecSignature(String msg, int timeOut, OnSignatureListener onSignatureListener) {

        LogUtils.error("Enter elecSignature");

        if (msg == null || onSignatureListener == null) {
            return -2;
        }

        return externalPinPad.startSignature(msg, timeOut, onSignatureListener);

    }


    /**
     * First step of a split online PIN flow. After a successful entry it opens the pinpad device
     * and hands the handle array to the listener with code 0, leaving the device open and driver
     * PIN input active. The caller then passes that array to EpsCalPinBlock and finally to
     * EpsClosePinpad, which closes the device and cancels input. Failures give -7999 with a zeroed
     * int[10], and non-zero entry results are passed through the same way.
     */
    @Override
    public int EpsInputOnlinePin(int[] pinMinMaxLen, int timeout, int mKeyIdx, OnEpsPinPadInputListener listener) {
        try {
            if (pinMinMaxLen == null || pinMinMaxLen.length == 0 || timeout < 0 || mKeyIdx < 0 ||
                    listener == null) {
                LogUtils.error("panBlock error");
                stopPinInput();
                return -2;
            }

            return startPinInput(pinMinMaxLen, timeout, new PinInputCallback() {
                @Override
                public void onResult(int resultCode) {
                    LogUtils.debug("onInputResult retCode:{}", resultCode);

                    if (resultCode == 0) {

                        KeyStore2 store = new KeyStore2();

                        KeyEntry keyEntry = store.find(mKeyIdx);
                        store.close();
                        if (keyEntry == null && !AlgorithmModeEnum.DUKPT.equals(algorithmMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;


                        }

                        if (keyEntry != null) {
                            LogUtils.debug("tpkIdx {}", keyEntry.getPinKeyIndex());
                        }

                        if (!newInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }


                        int[] deviceHandle = new int[10];
                        int ret = Ddi.ddi_pinpad_opendevice(0, deviceHandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", deviceHandle[0]);

                        if (ret != 0) {
                            ret = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);

                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        listener.onInputResult(0, deviceHandle);

                    } else {

                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(resultCode, new int[10]);
                    }

                }

                @Override
                public void onKey(byte PressKey) {

                    listener.onSendKey(PressKey);

                }


            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Second step of the split flow. Computes the PIN block on the handle from EpsInputOnlinePin,
     * with the same request as inputOnlinePinEps built from the first 6 bytes of pan. It does not
     * close the device, so EpsClosePinpad is still required. An absent key or a command failure
     * cancels driver PIN input and returns null.
     */
    @Override
    public byte[] EpsCalPinBlock(int mKeyIdx, int[] deviceHandle, byte[] pan) {

        if (deviceHandle == null) return null;

        KeyStore2 store = new KeyStore2();

        KeyEntry keyEntry = store.find(mKeyIdx);
        store.close();
        if (keyEntry == null) {
            LogUtils.error("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();
            return null;


        }

        int tpkIdx = 0;
        if (keyEntry != null) {
            tpkIdx = keyEntry.getPinKeyIndex();
            LogUtils.debug("tpkIdx {}", tpkIdx);
        }

        byte kcv[] = new byte[512];
        int index = 0;
        kcv[index++] = 1;
        kcv[index++] = 0;
        kcv[index++] = 1;
        kcv[index++] = 1;
        kcv[index++] = 2;
        kcv[index++] = 0;
        kcv[index++] = 2;
        kcv[index++] = 0;
        kcv[index++] = (byte) tpkIdx;
        kcv[index++] = 3;
        kcv[index++] = 0;
        kcv[index++] = 1;
        kcv[index++] = (byte) (cipherMode == CipherModeEnum.CBC ? 1 : 0);

        if (cipherMode == CipherModeEnum.CBC && iv != null && iv.length != 0) {

            kcv[index++] = 4;
            byte[] len = ByteUtils.short2ByteArrayHigh((short) iv.length);
            kcv[index++] = len[0];
            kcv[index++] = len[1];

            System.arraycopy(iv, 0, kcv, index, iv.length);
            index += iv.length;
        }

        kcv[index++] = 5;
        kcv[index++] = 0;
        kcv[index++] = 6;
        System.arraycopy(pan, 0, kcv, index, 6);
        index += 6;


        LogUtils.debug("kekLen:{} data:{}", index, ByteUtils.byteArray2HexString(kcv));

        byte[] out = new byte[128];
        int olen[] = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(deviceHandle[0], 0x0B, 1, index, kcv, olen, out);
        if (ret != 0) {
            ret = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
            return null;
        }


        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", deviceHandle[0]);


        byte pinBlock[] = new byte[8];
        System.arraycopy(out, 3, pinBlock, 0, 8);


        return pinBlock;
    }

    /**
     * Closes the device and cancels driver PIN input. The native results are only logged, and 0 is
     * returned for any non-null handle.
     */
    @Override
    public int EpsClosePinpad(int[] deviceHandle) {

        if (deviceHandle == null) return -1;

        int ret = Ddi.ddi_pinpad_closedevice(0, deviceHandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        ret = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", ret);

        return 0;
    }


    /**
     * Same session machinery as startPinInput, used for manager passwords and key components. It
     * has no 12-character cap, since a component can be 48 hex characters. The event and key
     * handling below matches startPinInput's, including ignoring confirm until the required length
     * is reached.
     */
    private int startSecurePinInput(int[] pinLength, int timeout, PinInputCallback callback) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorts in place; the callers pass single-element arrays.
            Arrays.sort(pinLength);

            if (callback == null) {
                stopPinInput();
                return -2;
            }

            if (isInputting()) {
                return -1;
            }

            pendingCallback = callback;
            prepareInput(pinLength, timeout);

            inputTimer = new Timer();
            TimerTask task;

            // Path choice and ending rules are the same as in startPinInput.
            if (DeviceFeatures.isPinControlSupported() && !layoutSet) {
                task = new TimerTask() {

                    int ret;
                    int[] eventType = new int[1];
                    int[] eventKey = new int[1];
                    byte[] eventInfo = new byte[1024];

                    @Override
                    public void run() {

                        ret = pinControl.get_next_event(eventType, eventKey, eventInfo);
                        if (ret > 0) {
                            switch (eventType[0]) {
                                case 1:
                                    playKeyTone();
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(-7004);
                                    return;

                                // Confirm is accepted only at the required length, e.g. after all
                                // 32 characters of a component.
                                case 2:
                                case 3:
                                    playKeyTone();
                                    if (pinLength != null) {
                                        for (int len : pinLength) {
                                            if (len == pinBuffer.toByteArray().length) {
                                                pinControl.exit_check();
                                                pinControl.hide_surface();
                                                LogUtils.debug("上报确认按键");
                                                stopPinInput();
                                                callback.onResult(pinBuffer.toByteArray().length > 0 ?
                                                        0 : -7003);
                                                return;
                                            }
                                        }
                                    } else {
                                        pinControl.exit_check();
                                        pinControl.hide_surface();
                                        stopPinInput();
                                        callback.onResult(pinBuffer.toByteArray().length > 0 ?
                                                0 : -7003);
                                    }
                                    break;
                                case 4:
                                case 5:
                                    playKeyTone();
                                    if (eventType[0] == 4) {
                                        pinBuffer.write((byte) 0x2A);
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinMaskMode)) {
                                            pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                        }
                                        callback.onKey((byte) 0x2A);
                                    } else {
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(clearMode)) {
                                            pinBuffer.backspace();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinMaskMode)) {
                                                pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                            }
                                            callback.onKey((byte) 8);
                                        } else {
                                            pinBuffer.reset();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(pinMaskMode)) {
                                                pinControl.display_asterisk(pinBuffer.toByteArray().length);
                                            }
                                            callback.onKey((byte) -2);
                                        }
                                    }
                                    break;
                                case 6:
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(-7009);
                                    return;
                                default:
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onResult(-7999);
                            }
                        }
                    }
                };
            } else {
                task = new TimerTask() {

                    int ret;
                    byte keyBuf[] = new byte[2];

                    @Override
                    public void run() {
                        java.util.Arrays.fill(keyBuf, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyBuf);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            case -3:
                                // no key pressed yet
                                break;
                            case -5:
                                playKeyTone();
                                stopPinInput();
                                callback.onResult(-7004);
                                break;
                            case 0:
                                playKeyTone();
                                // Enter finishes only at the required length; for a manager
                                // password that is 8 characters.
                                if (keyBuf[0] == 0x0D) {
                                    for (int len : pinLength) {
                                        if (len == pinBuffer.toByteArray().length) {
                                            stopPinInput();
                                            callback.onResult(pinBuffer.toByteArray().length > 0 ?
                                                    0 : -7003);
                                            return;
                                        }
                                    }
                                } else if (keyBuf[0] == 0x18) {
                                    stopPinInput();
                                    callback.onResult(-7004);
                                } else if (keyBuf[0] == (byte) 0xfe) {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(clearMode)) {
                                        pinBuffer.backspace();
                                        callback.onKey((byte) 8);
                                    } else {
                                        pinBuffer.reset();
                                        callback.onKey((byte) -2);
                                    }
                                } else {
                                    pinBuffer.write(keyBuf[0]);
                                    callback.onKey(keyBuf[0]);
                                }
                                break;

                            case 1:
                            case -2:
                                stopPinInput();
                                callback.onResult(-7009);
                                break;

                            default:
                                stopPinInput();
                                callback.onResult(-7999);
                                break;
                        }

                    }
                };
            }

            inputTimer.schedule(task, 0, 200);

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            stopPinInput();
            if (callback != null) {
                callback.onResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
        return 0;
    }


    /**
     * Secure key entry counterpart of setPinpadLayout. It uses the same 15-rectangle order and -1
     * fillers but goes through SecureKeyEntryUtil, which also sets random mode and fills the
     * 10-byte array. Success sets layoutSet, so the next secure input uses driver key polling.
     */
    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadSecureKeyLayoutEntity) {
        try {
            if (padType == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (pinpadSecureKeyLayoutEntity == null) return null;

            int ret = SecureKeyEntryUtil.enterPinMode(2, new int[]{
                    pinpadSecureKeyLayoutEntity.getKey1().left,
                    pinpadSecureKeyLayoutEntity.getKey1().top,
                    pinpadSecureKeyLayoutEntity.getKey1().right,
                    pinpadSecureKeyLayoutEntity.getKey1().bottom,
                    pinpadSecureKeyLayoutEntity.getKey2().left,
                    pinpadSecureKeyLayoutEntity.getKey2().top,
                    pinpadSecureKeyLayoutEntity.getKey2().right,
                    pinpadSecureKeyLayoutEntity.getKey2().bottom,
                    pinpadSecureKeyLayoutEntity.getKey3().left,
                    pinpadSecureKeyLayoutEntity.getKey3().top,
                    pinpadSecureKeyLayoutEntity.getKey3().right,
                    pinpadSecureKeyLayoutEntity.getKey3().bottom,
                    pinpadSecureKeyLayoutEntity.getKeyCancel().left,
                    pinpadSecureKeyLayoutEntity.getKeyCancel().top,
                    pinpadSecureKeyLayoutEntity.getKeyCancel().right,
                    pinpadSecureKeyLayoutEntity.getKeyCancel().bottom,
                    pinpadSecureKeyLayoutEntity.getKey4().left,
                    pinpadSecureKeyLayoutEntity.getKey4().top,
                    pinpadSecureKeyLayoutEntity.getKey4().right,
                    pinpadSecureKeyLayoutEntity.getKey4().bottom,
                    pinpadSecureKeyLayoutEntity.getKey5().left,
                    pinpadSecureKeyLayoutEntity.getKey5().top,
                    pinpadSecureKeyLayoutEntity.getKey5().right,
                    pinpadSecureKeyLayoutEntity.getKey5().bottom,
                    pinpadSecureKeyLayoutEntity.getKey6().left,
                    pinpadSecureKeyLayoutEntity.getKey6().top,
                    pinpadSecureKeyLayoutEntity.getKey6().right,
                    pinpadSecureKeyLayoutEntity.getKey6().bottom,
                    pinpadSecureKeyLayoutEntity.getKeyClear().left,
                    pinpadSecureKeyLayoutEntity.getKeyClear().top,
                    pinpadSecureKeyLayoutEntity.getKeyClear().right,
                    pinpadSecureKeyLayoutEntity.getKeyClear().bottom,
                    pinpadSecureKeyLayoutEntity.getKey7().left,
                    pinpadSecureKeyLayoutEntity.getKey7().top,
                    pinpadSecureKeyLayoutEntity.getKey7().right,
                    pinpadSecureKeyLayoutEntity.getKey7().bottom,
                    pinpadSecureKeyLayoutEntity.getKey8().left,
                    pinpadSecureKeyLayoutEntity.getKey8().top,
                    pinpadSecureKeyLayoutEntity.getKey8().right,
                    pinpadSecureKeyLayoutEntity.getKey8().bottom,
                    pinpadSecureKeyLayoutEntity.getKey9().left,
                    pinpadSecureKeyLayoutEntity.getKey9().top,
                    pinpadSecureKeyLayoutEntity.getKey9().right,
                    pinpadSecureKeyLayoutEntity.getKey9().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadSecureKeyLayoutEntity.getKey10().left,
                    pinpadSecureKeyLayoutEntity.getKey10().top,
                    pinpadSecureKeyLayoutEntity.getKey10().right,
                    pinpadSecureKeyLayoutEntity.getKey10().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadSecureKeyLayoutEntity.getKeyConfirm().left,
                    pinpadSecureKeyLayoutEntity.getKeyConfirm().top,
                    pinpadSecureKeyLayoutEntity.getKeyConfirm().right,
                    pinpadSecureKeyLayoutEntity.getKeyConfirm().bottom
            });

            if (ret != 0) return null;

            try {
                if (keyboardMode != null) {
                    switch (keyboardMode) {
                        case FIXED:
                            SecureKeyEntryUtil.setRandomMode(1);
                            break;
                        default:
                            SecureKeyEntryUtil.setRandomMode(0);
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            byte[] random = new byte[10];
            ret = SecureKeyEntryUtil.getPinRandom(random);
            if (ret != 0) return null;

            layoutSet = true;
            return random;

        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Prepares manual key entry. It checks the target index, picks 2 or 3 components, and sets how
     * many hex characters each component needs: LEN_ENUM_DES gives 16, the 24-byte DES and AES
     * options give 48, and anything else gives 32. The index and length are kept for
     * writeSecureEntryKey and inputSecureKeyComponent. Returns SecureKeyEntryUtil's result.
     */
    @Override
    public int initPinPadSecureKeyEntry(boolean isPowerPinInject, int index, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum keyCompNum, SecureKeyEntryLenEnum secureEntryKeyLenEnum) {
        if (padType == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }

        if (index < 0 || index >= KeyUtils.defaultTimeout) {
            return -2;
        }

        if (keyCompNum == null || secureEntryKeyLenEnum == null) {
            return -2;
        }

        int keyNum = 2;
        // Any value other than COMPONENT_3 means two components.
        if (keyCompNum == KeyComponentNumEnum.COMPONENT_3) keyNum = 3;

        // number of hex characters to enter per component
        if (secureEntryKeyLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
            secureKeyLength = 16;
        } else if (secureEntryKeyLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24 ||
                secureEntryKeyLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
            secureKeyLength = 48;
        } else secureKeyLength = 32;

        secureKeyIndex = index;

        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(isPowerPinInject, index, keyType, keyNum);

    }

    /**
     * For internal pads only. Null gives -2; otherwise SecureKeyEntryUtil's result is returned.
     */
    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum secureEntryKeyModeEnum) {
        if (padType == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }

        if (secureEntryKeyModeEnum == null) {
            return -2;
        }

        return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(secureEntryKeyModeEnum);
    }


    /**
     * Collects an 8-character manager password through the secure session. On success
     * SecureKeyEntryUtil checks the password and its result goes to the listener. On any other
     * ending, secure key entry mode is left and the entry code is reported. Driver PIN input is
     * cancelled in both cases.
     */
    @Override
    public int inputSecureManagerPwd(int timeout, ManagerPwdInputMode managerPwdInputMode, OnPinpadSecureManagerPwdListener inputSecureEntryPwdListener) {
        try {

            if (padType == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }

            if (managerPwdInputMode == null || inputSecureEntryPwdListener == null || timeout < 0) {
                stopPinInput();
                return -2;
            }

            return startSecurePinInput(new int[]{8}, timeout, new PinInputCallback() {
                @Override
                public void onResult(int resultCode) {
                    LogUtils.debug("onInputResult retCode:{}", resultCode);

                    if (resultCode == 0) {
                        int result = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        Ddi.ddi_pin_input_cancel();
                        inputSecureEntryPwdListener.onInputPasswordResult(result);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();

                        inputSecureEntryPwdListener.onInputPasswordResult(resultCode);
                    }
                }

                @Override
                public void onKey(byte PressKey) {
                    inputSecureEntryPwdListener.onSendKey(PressKey);
                }


            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Collects one key component of secureKeyLength hex characters; component A is number 1, B is
     * number 2 and any other mode is 3. On success the listener gets the component's check value
     * from SecureKeyEntryUtil.getKcv, with result -1 if that returns null. On failure, secure key
     * entry is left and the code is reported with null.
     */
    @Override
    public int inputSecureKeyComponent(int timeout, KeyComponentInputMode keyComponentEntryMode, OnPinpadSecureKeyComponentEntryListener onKeyComponentEntryListener) {
        try {
            if (padType == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }

            if (keyComponentEntryMode == null || onKeyComponentEntryListener == null || timeout < 0) {
                stopPinInput();
                return -2;
            }

            return startSecurePinInput(new int[]{secureKeyLength}, timeout, new PinInputCallback() {
                @Override
                public void onResult(int resultCode) {
                    LogUtils.debug("onInputResult retCode:{}", resultCode);
                    int compIndex;
                    byte[] kcv = null;
                    if (resultCode == 0) {
                        if (keyComponentEntryMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A) {
                            compIndex = 1;
                        } else if (keyComponentEntryMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B) {
                            compIndex = 2;
                        } else {
                            compIndex = 3;
                        }

                        kcv = SecureKeyEntryUtil.getKcv(compIndex);
                        int result = 0;
                        if (kcv == null) result = -1;

                        Ddi.ddi_pin_input_cancel();
                        onKeyComponentEntryListener.onInputKeyComponentResult(result, kcv);

                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        onKeyComponentEntryListener.onInputKeyComponentResult(resultCode, null);
                    }
                }

                @Override
                public void onKey(byte PressKey) {
                    onKeyComponentEntryListener.onSendKey(PressKey);
                }

            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;

        }
    }


    /**
     * Finishes manual key entry. getKcv(0) returns the combined key's check value. When it is
     * present, an entry for secureKeyIndex is saved, so later calls find the key in the store like
     * an injected master key. Returns that check value or null; external pads get null.
     */
    @Override
    public byte[] writeSecureEntryKey() {

        if (padType == PinPadTypeEnum.EXTERNAL) {
            return null;
        }
        byte[] kcv = SecureKeyEntryUtil.getKcv(0);

        if (kcv != null) {
            // The second argument is half the hex length, e.g. 32 characters give 16.
            int realMkeyIdx = KeyUtils.getRealIndex(0, secureKeyLength / 2, secureKeyIndex);
            KeyStore2 store = new KeyStore2();
            store.save(new KeyEntry(secureKeyIndex, realMkeyIdx, 0));
            store.close();
        }


        return kcv;
    }

    /**
     * Leaves secure key entry mode and returns SecureKeyEntryUtil's result.
     */
    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

}
