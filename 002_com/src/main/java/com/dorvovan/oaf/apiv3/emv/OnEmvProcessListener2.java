/*
 * Callbacks of EmvHandler2.emvProcess. All but two also appear in OnEmvProcessListener;
 * onContactlessTapCardAgain and onTransInitBeforeGPO are new and match response methods of
 * EmvHandler2.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import java.util.List;

/**
 * Callbacks of an EmvHandler2 transaction.
 */
public interface OnEmvProcessListener2 {
    void onSelApp(List<String> appNameList, List<CandidateAppInfoEntity> appInfoList, boolean isFirstSelect);
    void onConfirmCardNo(CardInfoEntity cardInfo);
    void onCardHolderInputPin(boolean isOnlinePin, int leftTimes);
    void onOnlineProc();
    void onContactlessTapCardAgain();
    void onTransInitBeforeGPO();
    void onFinish(int retCode, EmvProcessResultEntity emvProcessResult);
    void onPrompt(PromptEnum prompt);
    void onRemoveCard();
}
