/*
 * A second transaction API. emvProcess takes an EmvTransConfigurationEntity and reports through
 * OnEmvProcessListener2. Its onTransInitBeforeGPO and onContactlessTapCardAgain match
 * onSetTransInitBeforeGPOResponse and onSetContactlessTapCardResponse here. Compared with
 * EmvHandler it has no amount, EC switch, certificate or card-log calls. It adds brand-specific
 * setup for PayWave, ExpressPay, Bancomat, JCB, RuPay and PURE, a CVM result getter, and
 * emvProcessAbort beside emvProcessCancel. Terminal config, AID and CAPK calls keep the shapes
 * they have in EmvHandler.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import java.util.List;

/**
 * EMV transaction processing over the EMV core kernel.
 */
public interface EmvHandler2 {
    int emvProcess(EmvTransConfigurationEntity emvTransConfigurationEntity, OnEmvProcessListener2 onEmvProcessListener2);
    void emvProcessCancel();
    void emvProcessAbort();
    int initTermConfig(byte[] termConfigData);
    <T> int setAidParaList(List<T> aidList);
    int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> dynamicReaderLimitEntities);
    int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> dynamicReaderLimitEntities);
    /**
     * This overload takes one entity in addition to the list; the form above takes only the list.
     */
    int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity dynamicReaderLimitEntity, List<DynamicReaderLimitEntity> dynamicReaderLimitEntities);
    <T> int setCAPKList(List<T> capkList);
    byte[] getTlv(byte[] tag, EmvDataSourceEnum source);
    int setTlv(byte[] tag, byte[] value);
    int clearLog();
    void onSetSelAppResponse(int indexes);
    void onSetTransInitBeforeGPOResponse(boolean selected);
    void onSetConfirmCardNoResponse(boolean inputResult);
    void onSetRemoveCardResponse();
    void onSetOnlineProcResponse(int authRespCode, EmvOnlineResultEntity emvOnlineResult);
    void onSetPinInputResponse(boolean bypass, boolean pinResult);
    void onSetContactlessTapCardResponse(boolean again);
    void onSetPromptResponse(boolean acceptFlag);
    void delAllAid();
    void delAllCapk();
    boolean delOneAid(byte[] aid);
    boolean delOneCapk(byte[] rid, int idx);
    String getTlvByTags(String[] tags);
    void emvDebugLog(boolean enable);
    EmvModeEnum getEmvContactlessMode();
    EmvCvmResultEnum getEmvCvmResult();
    boolean getSignNeed();
    int getAidListNum();
    int getCapkListNum();
    List<AidEntity> getAidList();
    List<CapkEntity> getCapkList();
    void initReader(ReaderTypeEnum readerType);
    void setMbContactlessCheckPpseResponse(boolean bancomat);
    PayWaveResultEntity getPayWaveResult();
    boolean isPagoBancomatBTS();
    int setDigitBANCOMATKernelId(byte[] rid, byte[] exid);
    byte[] getEmvContactlessKernelId();
    CardInfoEntity getEmvCardDataInfo();
    void setJcbContactlessTIP(byte[] data);
    byte[] getJcbContactlessTIP();
    /**
     * The type arrives wrapped in RupayTransType, which holds a single byte fixed at construction.
     */
    void setRupayTransType(RupayTransType rupayTransType);
    /**
     * Unlike EmvHandler.contactlessAppendPureAidIntoKernel, which has no brand argument, this
     * names the brand through EmvCardBrandEnum. The AID length is passed as a separate byte.
     */
    int contactlessAppendAidIntoKernel(EmvCardBrandEnum emvCardBrandEnum, byte aidLen, byte[] aid);
    BancomatSwitchInterfaceEnum getBancomatSwitchInterface();
    int setOfflineEncipherPinPkData(byte[] pinPkData, int pinPkLen);
    void setPureImplOptions(byte op);
    int setPureKernelCapab(byte[] capab);
    int setPureMTOL(byte[] mtol);
    int setPureTransTypeValueForAAT(byte userType);
    int setContactAAC();
    int contactlessSetAidFirstSelect(byte selAidLen, byte[] selAid);
}
