/*
 * Declares a transaction API. Terminal config, AIDs, CAPKs and dynamic reader limits are loaded
 * first, then emvProcess runs with an EmvTransDataEntity and an OnEmvProcessListener. Most request
 * callbacks of that listener have a response method here named after them, such as onRequestAmount
 * with onSetRequestAmountResponse and onCertVerify with onSetCertVerifyResponse. Card logs and the
 * EC balance are also requested with a channel and a listener. AID and CAPK handling exists twice,
 * with and without the new prefix.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import java.util.List;

/**
 * EMV transaction processing over the EMV L2 kernel.
 */
public interface EmvHandler {
    /**
     * Returns an int code. The result data of the run reaches the caller as the
     * EmvProcessResultEntity passed to the listener's onFinish.
     */
    int emvProcess(EmvTransDataEntity transData, OnEmvProcessListener listener);
    void emvProcessCancel();
    void emvProcessForceCancel();
    int initTermConfig(byte[] pTermConfig);
    <T> int setAidParaList(List<T> aidParaList);
    int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> pDrlInfoList);
    int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> pDrlInfoList);
    <T> int setCAPKList(List<T> capkList);
    /**
     * The EmvDataSourceEnum argument chooses between reading the value from the card and reading
     * it from the kernel.
     */
    byte[] getTlv(byte[] tag, EmvDataSourceEnum eDataType);
    int setTlv(byte[] tag, byte[] pTlvData);
    int getEmvCardLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);
    int getEmvCardLoadLog(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);
    int clearLog();
    int emvGetEcBalance(EmvChannelTypeEnum channelType, OnEmvProcessListener listener);
    void onSetRequestAmountResponse(String strAmount);
    void onSetSelAppResponse(int iAppIndex);
    void onSetConfirmEcSwitchResponse(boolean bConfirm);
    void onSetConfirmCardNoResponse(boolean bConfirm);
    void onSetCertVerifyResponse(boolean bConfirm);
    void onSetRemoveCardResponse();
    /**
     * The status goes together with the host answer, which holds an auth code, a reject code and
     * the received field 55 bytes.
     */
    void onSetOnlineProcResponse(int status, EmvOnlineResultEntity onlineResultPara);
    void onSetPinInputResponse(boolean bBypass, boolean bInputOnPinOk);
    void onSetReadCardAgainResponse(boolean bConfirm);
    void onSetAfterFinalSelectedAppResponse(boolean bConfirm);
    void onSetPromptResponse(boolean bOffline);
    void delAllAid();
    void delAllCapk();
    boolean delOneAid(byte[] pAid);
    boolean delOneCapk(byte[] pRid, int index);
    String getTlvByTags(String[] tags);
    QpbocErrCodeEnum getQPBOCErrCode();
    void emvDebugLog(boolean bOn);
    EmvModeEnum getEmvContactlessMode();
    boolean getSignNeed();
    int getAidListNum();
    int getCapkListNum();
    List<AidEntity> getAidList();
    List<CapkEntity> getCapkList();
    <T> int newSetAidParaList(List<T> aidParaList);
    <T> int newSetCAPKList(List<T> capkList);
    /**
     * The new-prefixed methods repeat the unprefixed AID and CAPK methods with the same parameter
     * and return types.
     */
    void newDelAllAid();
    void newDelAllCapk();
    boolean newDelOneAid(byte[] aid);
    boolean newDelOneCapk(byte[] pRid, int index);
    int newGetAidListNum();
    int newGetCapkListNum();
    List<AidEntity> newGetAidList();
    List<CapkEntity> newGetCapkList();
    int selectAidFirst(boolean cmd, byte aidLen, byte[] aid);
    void setPureImplOptions(byte pureImplOptions);
    int setPureKernelCapab(byte[] capab);
    int setContactAAC();
    void initReader(ReaderTypeEnum readerType);
    int contactlessAppendPureAidIntoKernel(byte aidLen, byte[] aid);
    void setMbContactlessCheckPpseResponse(boolean bSupport);
    PayWaveResultEntity getPayWaveResult();
    int setEnableEpsEmvContact(boolean checked);
}
