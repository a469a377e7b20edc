/*
 * Callbacks of EmvHandler.emvProcess and of its card log, load log and balance calls. Most are
 * matched by a response method in EmvHandler named after them. onFinish has none and carries the
 * return code and the EmvProcessResultEntity.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import java.util.List;

/**
 * Callbacks of an EmvHandler transaction.
 */
public interface OnEmvProcessListener {
    void onRequestAmount();
    void onSelApp(List<String> appNameList, List<CandidateAppInfoEntity> appInfoList, boolean isFirstSelect);
    void onConfirmEcSwitch();
    void onConfirmCardNo(CardInfoEntity cardInfo);
    void onCardHolderInputPin(boolean isOnlinePin, int leftTimes);
    void onCertVerify(String certName, String certInfo);
    void onOnlineProc();
    void onReadCardAgain();
    void onAfterFinalSelectedApp();
    void onFinish(int retCode, EmvProcessResultEntity emvProcessResult);
    void onPrompt(PromptEnum prompt);
    void onRemoveCard();
}
