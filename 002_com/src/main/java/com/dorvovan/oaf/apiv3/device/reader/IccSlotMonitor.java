/*
 * Watches the first contact IC slot: the constructor resets and opens the slot, each poll() reads
 * the slot status and reports an ICC1 entry through the SlotResultListener, and release() closes
 * the slot.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

/**
 * IC 卡槽轮询监视器。
 */
class IccSlotMonitor implements SlotMonitor {

    private final int slotHandle;
    private final CardInfoEntity cardInfo;
    private final SlotResultListener callback;
    private OnCardInfoListener onCardInfoListener;

    IccSlotMonitor(SlotResultListener callback, OnCardInfoListener onCardInfoListener) {
        this.onCardInfoListener = onCardInfoListener;
        this.slotHandle = CardTypeMapper.getPsamIndex(CardSlotTypeEnum.ICC1);
        this.cardInfo = new CardInfoEntity();
        // Closing before opening resets any handle left open by an earlier search.
        Ddi.ddi_iccpsam_close(slotHandle);
        Ddi.ddi_iccpsam_open(slotHandle);
        this.callback = callback;
        LogUtils.debug("开启IC卡槽寻卡");
    }

    @Override
    public void poll() {
        // Any status above 1 counts as a card present. The slot is not released here, so the
        // callback fires on every poll until release() is called.
        if (Ddi.ddi_iccpsam_get_status(slotHandle) > 1) {
            cardInfo.cardExistslot = CardSlotTypeEnum.ICC1;
            cardInfo.isICC = true;
            callback.onSlotResult(this, new SearchResult(
                    0,
                    cardInfo,
                    onCardInfoListener
            ));
        }
    }

    @Override
    public void release() {
        LogUtils.debug("IC卡糟关闭");
        Ddi.ddi_iccpsam_close(slotHandle);
    }
}
