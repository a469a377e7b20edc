package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.external.CommInterface;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;

/**
 * <p>
 * 密码键盘
 *
 */
public interface PinPad {

    /**
     * 取消密码输入
     *
     */
    boolean cancelInput();


    /**
     * EPS 联机密码输入
     *
     * @param resultBuf     pinRet[0] pin block len <br/>
     *                      pinRet[1] pin result
     * @param maxTimeoutSec 最大输入时间
     * @param genKey        genKey
     * @param listener      回调类
     */
    int EpsInputOnlinePin(int[] resultBuf, int maxTimeoutSec, int genKey, OnEpsPinPadInputListener listener);

    /**
     * @param isEncrpt 是否加密
     * @param pinRet   resultBuf pin ret
     * @param plainpin plain pin
     * @return pin block
     * @brief PIN block计算
     */
    byte[] EpsCalPinBlock(int isEncrpt, int[] pinRet, byte[] plainpin);

    /**
     * 关闭密码键盘
     *
     * @param param 参数
     * @return 0:表示成功, -1:表示失败
     */
    int EpsClosePinpad(int[] param);

    /**
     * 加载主密钥
     *
     * @param keyIndex  keyIndex
     * @param buffer    buffer
     * @param length    length
     * @param isEncrypt isEncrypt
     * @return integer 0:表示成功, -1:表示失败
     */
    int writeMKey(int keyIndex, byte[] buffer, int length, int isEncrypt);

    /**
     * 加载主密钥
     *
     * @param KeyID          主密钥KeyID
     * @param cipherKeyIndex 主密钥
     * @param cipherKeyVal   主密钥长度
     * @return integer 0:表示成功, -1:表示失败
     */
    int writeMKey(int KeyID, byte[] cipherKeyIndex, int cipherKeyVal);

    /**
     * 写入bseed密钥
     *
     * @param keyIndex keyIndex
     * @param buffer buffer
     * @param length length
     * @param isEncrpt  isEncrpt
     * @return integer 0:表示成功, -1:表示失败
     */
    int writeBseedKey(int keyIndex, byte[] buffer, int length, int isEncrpt);

    /**
     * 写入GKM密钥
     *
     * @param keyIndex keyIndex
     * @param buffer   buffer
     * @param length   length
     * @param isEncrpt isEncrpt
     * @return integer 0:表示成功, -1:表示失败
     */
    int writeGkmKey(int keyIndex, byte[] buffer, int length, int isEncrpt);

    /**
     * tek mode 加载主密钥
     *
     * @param KeyIndex           need load key id
     * @param crypticMasterKey   cryptic master key
     * @param length             the length of crypticMasterKey
     * @param algorithmMode      algorithm mode
     * @return integer 0:表示成功, -1:表示失败
     */
    int writeMkeyByTek(int KeyIndex, byte[] crypticMasterKey, int length, int algorithmMode);

    /**
     * 加载加密的主密钥
     *
     * @param keyId        keyId
     * @param algMode      算法模式
     * @param masterKeyIdx masterKeyIdx
     * @param workKeyIdx   workKeyIdx
     * @param targetKeyIdx targetKeyIdx
     * @param keyData      密文
     * @param keyLen       密文长度
     * @return 0 表示成功
     */
    int writeMkeyBySecretData(int keyId, AlgorithmModeEnum algMode, int masterKeyIdx, int workKeyIdx, int targetKeyIdx, byte[] keyData, int keyLen);

    /**
     * 设置算法模式
     *
     * @param algorithmMode
     */
    void setAlgorithmMode(AlgorithmModeEnum algorithmMode);

    /**
     * 导入工作密钥
     *
     * @param KeyID            KeyID
     * @param workingkeyIndex  工作密钥类型
     * @param cWorkKeyVal      密钥值
     * @param length           密钥值长度
     * @return integer 0:表示成功, -1:表示失败
     */
    int writeWKey(int KeyID, WorkKeyTypeEnum workingkeyIndex, byte[] cWorkKeyVal, int length);

    /**
     * 加载工作密钥
     *
     * @param keyId       KeyID
     * @param KekIndex    KekIndex
     * @param WkIndex     WkIndex
     * @param kcvMode     kcvMode
     * @param cWorkKeyVal 工作密钥类型
     * @param decryMode   解密算法
     * @return
     */
    int writeWKeyByKek(int keyId, byte[] KekIndex, int WkIndex, int kcvMode, WorkKeyTypeEnum cWorkKeyVal, DecryptKeyAlgorithmEnum decryMode);

    /**
     * 检查密钥是否存在
     *
     * @param keyidx 密钥索引
     */
    boolean isKeyExist(int keyidx);

    /**
     * 检查密钥索引是否存在
     *
     * @param keyIndex    密钥ID
     * @param workIndex   工作密钥类型
     * @return
     */
    boolean isKeyExist(int keyIndex, WorkKeyTypeEnum workIndex);

    /**
     * destroy master key of keyid
     *
     * @param keyid keyid
     * @return
     */
    boolean deleteMKey(final int keyid);


    /**
     * 删除工作密钥
     *
     * @param keyId
     * @param keyIndex
     * @return
     */
    boolean deleteWKey(int keyId, WorkKeyTypeEnum keyIndex);

    /**
     * 计算MAC
     *
     * @param keyIndex       key index
     * @param algMode        算法模式
     * @param workingKeyattr dukpt key mode
     * @param inBuf          in data
     * @return mac data
     */
    byte[] calcMac(int keyIndex, MacAlgorithmModeEnum algMode, DukptKeyModeEnum workingKeyattr, byte[] inBuf);

    /**
     * 计算MAC
     *
     * @param keyID
     * @param algMode
     * @param inBuf
     * @return return mac data
     */
    byte[] calcMac(int keyID, MacAlgorithmModeEnum algMode, byte[] inBuf);

    /**
     * @param keyId
     * @param algMode
     * @param workingKeyType
     * @param inBuf
     * @return
     */
    byte[] calcMac(int keyId, MacAlgorithmModeEnum algMode, DesKeyModeEnum workingKeyType, byte[] inBuf);

    /**
     * DUKPT加密
     *
     * @param dukptKeyIndex
     * @param workingKeyattr
     * @param ascPin
     * @param pinLength
     * @return
     */
    byte[] dukptEncrypt(int dukptKeyIndex, DukptKeyModeEnum workingKeyattr, byte[] ascPin, int pinLength);

    /**
     * DUKPT加密
     *
     * @param dukptKeyIndex
     * @param workingKeyattr
     * @param CardNumber
     * @param cardNumberLength
     * @param isTripleDesMode
     * @param ascPin
     * @return
     */
    byte[] dukptEncrypt(int dukptKeyIndex, DukptKeyModeEnum workingKeyattr, byte[] CardNumber, int cardNumberLength, DesAlgorithmModeEnum isTripleDesMode, byte[] ascPin);

    /**
     * 导入bdk
     *
     * @param keyId                keyid
     * @param workingKeyTypeIndex
     * @param bdk
     * @param bdkLen
     * @param ksn
     * @return BDK下载是否成功
     */
    int dukptKeyInject(final int keyId, final DukptKeyTypeEnum workingKeyTypeIndex, final byte[] bdk, final int bdkLen, final byte[] ksn);

    /**
     * @param alg
     * @param keyId:KeyId
     * @param workingKeyTypeIndex:工作密钥类型
     * @param keyType:dukpt密钥类型
     * @param calcModeType:计算模式
     * @param ipek:IPEK密钥
     * @param ksn:初始KSN
     * @return
     */
    public int dukptCipherKeyInject(int alg, int keyId, WorkKeyTypeEnum workingKeyTypeIndex, DukptKeyTypeEnum keyType, CalcModeEnum calcModeType, byte[] ipek, byte[] ksn);

    /**
     * @param keyIndex
     * @return ret ksn buffer
     * @brief 获取当前的KSN
     */
    byte[] dukptCurrentKsn(int keyIndex);

    /**
     * 递增KSN
     *
     * @param keyIndex
     */
    void dukptKsnIncrease(int keyIndex);

    /**
     * 工作密钥加解密
     *
     * @param keyID         keyID
     * @param keyIndex      工作密钥类型
     * @param inbuffer      需要处理的内容
     * @param inBufferLen   需要处理的内容的长度
     * @param algorithmMode 密钥模式
     * @param calcModeType  加密或解密
     * @return 处理结果
     */
    byte[] desByWKey(int keyID, WorkKeyTypeEnum keyIndex, byte[] inbuffer, int inBufferLen, DesKeyModeEnum algorithmMode, CalcModeEnum calcModeType);

    /**
     * 用指定模式加密卡号或者磁道信息
     *
     * @param keyID       keyID
     * @param keyType     dukpt key mode
     * @param algorithmMode      要加密的数据
     * @param plainLength 要加密的数据的长度
     * @param encry_mode  算法模式
     * @param cardNumber  cardNumber
     * @return 加密后的数据
     */
    byte[] accountEncrypt(int keyID, DukptKeyModeEnum keyType, byte[] algorithmMode,
                          int plainLength, DesAlgorithmModeEnum encry_mode, byte[] cardNumber);


    /**
     * 计算MK/SK
     *
     * @param keyID              密钥Id,加载进去的keyId
     * @param keyIndex           工作密钥类型
     * @param inBuf              输入的缓存
     * @param inBufLen           输入的缓存数据长度
     * @param calculationMode    calculationMode：加密或解密
     * @return 计算结果
     */
    byte[] calcByWKey(int keyID, WorkKeyTypeEnum keyIndex, byte[] inBuf, int inBufLen, CalcModeEnum calculationMode);

    /**
     * 计算工作密钥KCV
     *
     * @param keyID    密钥Id
     * @param keyIndex 工作密钥类型
     * @return kcv
     */
    byte[] calcWKeyKCV(int keyID, WorkKeyTypeEnum keyIndex);

    /**
     * 计算AUK
     *
     * @param keyIdx        (指定的密钥索引)
     * @param inBuf         需要计算的原数据
     * @param inBufLen      需要计算的原数据的长度
     * @param workingKeyTypeEnum 密钥模式
     * @param calculationMode enc or dec
     * @return 加(解)密后得到的密文(明文)
     */
    byte[] calcByAuk(int keyIdx, byte[] inBuf, int inBufLen, DesKeyModeEnum workingKeyTypeEnum, CalcModeEnum calculationMode);

    /**
     * @return 结果
     * @brief 写入安全输入密钥
     */
    public byte[] writeSecureEntryKey();


    /**
     * 外接密码键盘是否存在
     *
     * @return
     */
    boolean isExistExtPinPad();

    /**
     * 设备是否正在输入口令
     *
     * @return
     */
    boolean isInputting();

    /**
     * 获取随机数
     *
     * @param repadom
     * @return
     */
    int getRandomNum(byte[] repadom);

    /**
     * 获取外接密码键盘的SN
     *
     * @return
     */
    String externalPinPadGetSn();

    /**
     * 外接密码键盘显示
     *
     * @param pinKpdType   pinKpdType
     * @param kpdData      kpdData
     * @param displayFlags displayFlags
     * @param kpdDataLen   kpdDataLen
     * @return integer 0:表示成功,-1:表示失败
     */
    int externalPinPadDisp(int pinKpdType, int kpdData, boolean displayFlags, byte[] kpdDataLen);

    /**
     * 初始化密码键盘
     *
     * @param mBaudrate 密码键盘类型
     * @return integer  0:表示成功, -1:表示失败
     */
    int initPinPad(PinPadTypeEnum mBaudrate);


    /**
     * 初始化外接密码键盘
     *
     * @param type
     * @param msgData
     * @return
     */
    int initExternalPinPadComm(int type, SerialCfgEntity msgData);

    /**
     * 初始化外接密码键盘
     *
     * @param spCom
     * @return
     */
    int initExternalPinPadComm(CommInterface spCom);

    /**
     * 设置密码键盘布局
     *
     * @param pinpadLayoutEntity
     * @return
     */
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayoutEntity);

    /**
     * pinpad layout secure key entry
     *
     * @param pinpadSecureKeyLayoutEntity
     * @return
     */
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadSecureKeyLayoutEntity);

    /**
     * 生成会话密钥
     *
     * @param masterKeyID
     * @param syskeyID
     * @param wmkKeyValue
     * @param digest
     * @param bcGroupID
     * @param bcIndex
     * @param algorithmMode
     * @param calculationMode
     * @return 0:表示成功, -1:表示失败
     */
    int generateSessionKey(int masterKeyID, WorkKeyTypeEnum syskeyID, byte[] wmkKeyValue, byte[] digest, byte[] bcGroupID, int bcIndex, int algorithmMode, CalcModeEnum calculationMode);

    /**
     * 主密钥加密
     *
     * @param mkeyID          mkeyID
     * @param data            需要加密的数据
     * @param data_len        需要加密的数据长度
     * @return 加密后的数据
     */
    byte[] encryptByMKey(int mkeyID, byte[] data, int data_len);

    /**
     * 磁道数据加密
     *
     * @param mkeyID
     * @param dataBuff      加密的数据
     * @param bufflen       加密数据的长度
     * @return
     */
    byte[] encryptTrackData(int mkeyID, byte[] dataBuff, int bufflen);

    /**
     * 退出安全密钥输入模式
     *
     * @return
     */
    int exitPinPadSecureKeyEntryMode();

    /**
     * 写入KEK
     *
     * @param keyIndex
     * @param inputBuf
     * @param inputLen
     * @param kcvlen
     * @param encry_mode
     * @return
     */
    int writeKek(int keyIndex, byte[] inputBuf, int inputLen, int kcvlen, DecryptKeyAlgorithmEnum encry_mode);

    /**
     * 设置密码键盘是否显示
     *
     * @param pinKeyboardViewModeEnum
     */
    void setPinKeyboardViewMode(PinKeyboardViewModeEnum pinKeyboardViewModeEnum);

    /**
     * 设置密码键盘模式
     *
     * @param pinKeyboardModeEnum
     */
    void setPinKeyboardMode(PinKeyboardModeEnum pinKeyboardModeEnum);

    /**
     * 设置密码键盘数字显示模式
     *
     * @param pinKeyboardPinMaskModeEnum
     */
    void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum pinKeyboardPinMaskModeEnum);

    /**
     * 设置密码键盘清除模式
     *
     * @param pinKeyboardClearModeEnum
     */
    void setPinKeyboardClearMode(PinKeyboardClearModeEnum pinKeyboardClearModeEnum);

    /**
     * 初始化安全密钥输入
     *
     * @param autoEcho
     * @param algorithmMode
     * @param mode
     * @param singleNum
     * @param sn_length
     */
    int initPinPadSecureKeyEntry(boolean autoEcho, int algorithmMode, SecureEntryKeyTypeEnum mode, KeyComponentNumEnum singleNum, SecureKeyEntryLenEnum sn_length);

    /**
     * 设置加密模式
     *
     * @param algorithmModeEnum
     */
    void setCipherMode(CipherModeEnum algorithmModeEnum);

    /**
     * 设置密钥加密初始化矢量
     *
     * @param cipherInitializationVector 加密初始化矢量
     */
    void setCipherInitializationVector(byte[] cipherInitializationVector);


    /**
     * 加载密钥
     *
     * @param keyId    密钥ID
     * @param keyIndex 密钥IDX
     * @return
     */
    int loadKeyByCom(int keyId, int keyIndex);

    /**
     * 取消加载密钥
     *
     */
    void cancelLoadKey();

    /**
     * 设置安全密钥输入模式
     *
     * @param modeEnum
     * @return
     */
    int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum modeEnum);


    /**
     * 输入安全密钥分量
     *
     * @param pinLen   长度
     * @param pinMask  输入模式
     * @param listener 回调类
     */
    int inputSecureKeyComponent(int pinLen, KeyComponentInputMode pinMask, final OnPinpadSecureKeyComponentEntryListener listener);

    /**
     * pin pad input secure manager password
     *
     * @param type
     * @param inputMode
     * @param listener
     * @return
     */
    int inputSecureManagerPwd(int type, ManagerPwdInputMode inputMode, final OnPinpadSecureManagerPwdListener listener);

    /**
     * 格式化密码键盘
     *
     */
    boolean format();


    /**
     * PINPAD 输入文本
     *
     * @param timeOutMs     最大输入时间
     * @param listener 回调类
     * @param inputMode 输入模式
     */
    int inputText(int timeOutMs, OnPinPadInputListener listener, InputModeEnum inputMode);


    /**
     * PINPAD 输入密码
     *
     * @param inPinDigitLmt 输入长度
     * @param timeOutMs     最大输入时间
     * @param cardNo        卡号信息
     * @param cardNoLen     卡号信息长度
     * @param algoEnum      算法
     * @param onPinPadInputListener 回调类
     */
    int inputOnlinePin(int[] inPinDigitLmt, int timeOutMs, byte[] cardNo, int cardNoLen, PinAlgorithmModeEnum algoEnum, OnPinPadInputListener onPinPadInputListener);

    /**
     * PINPAD 输入密码
     *
     * @param inPinDigitLmt 输入长度
     * @param timeOutMs     最大输入时间
     * @param cardNo        卡号信息
     * @param cardNoLen     卡号信息长度
     * @param listener 回调类
     */
    int inputOnlinePinEps(int[] inPinDigitLmt, int timeOutMs, byte[] cardNo, int cardNoLen, OnPinPadInputListener listener);

    /**
     * PINPAD 输入密码
     *
     * @param inPinDigitLmt 输入长度
     * @param timeOutMs     最大输入时间
     * @param onPinPadInputListener 回调类
     */
    int inputOfflinePin(int[] inPinDigitLmt, int timeOutMs, OnPinPadInputListener onPinPadInputListener);


    /**
     * PIN pad input pin on external pin pad
     *
     * @param inPinDigitLmt
     * @param timeOutMs
     * @param isEmvOffline
     * @param cmd
     * @param algoEnum
     * @param fn
     * @return
     */
    int inputPinExternal(int inPinDigitLmt, int timeOutMs, int isEmvOffline, String cmd, int algoEnum, OnPinPadInputListener fn);

    /**
     * 电子签名
     *
     * @param code     code
     * @param timeout  超时时间
     * @param listener 回调类
     * @return
     */
    int elecSignature(String code, int timeout, OnSignatureListener listener);

}
