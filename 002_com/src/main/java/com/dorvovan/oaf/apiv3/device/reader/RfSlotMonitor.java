/*
 * Searches for a contactless card on either an external reader or the built-in RF module; the
 * constructor picks the path by whether an ExternalReader is passed. Each poll() loops for about
 * 100 ms. On the external path it asks the reader to search and activate. On the internal path it
 * opens, configures and powers the module, then checks its status. On detection it fills the card
 * type, slot and chip flag and passes a SearchResult to the SlotResultListener. release() clears
 * the RF slot state in CardSlotManager and shuts down whichever reader was used.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.CardSlotManager;
import com.xinguodu.ddiinterface.Ddi;

/**
 * 非接触式卡槽轮询监视器。
 *
 * 外接读卡器走另一套 API（ExternalReader.powerOff + searchCard/activate）；
 * 内置读卡器走 Ddi_Rf_* 库。两条路径产出相同的 CardInfoEntity，上层无感。
 */
class RfSlotMonitor implements SlotMonitor {

    private final CardInfoEntity cardInfo;
    private OnCardInfoListener listener;
    /** Felica 是否开启搜索。 */
    private boolean felicaEnabled;
    private byte[] felicaSystemCode;
    /**
     * Only the first byte of this array is sent as the request code.
     */
    private byte[] felicaRequestCode;
    /** 仅搜索的非接卡类型，为 null 时不限。 */
    private RfCardTypeEnum readOnlyCardType;
    private final SlotResultListener callback;

    /**
     * Records whether the built-in module has been opened and powered, so that poll() normally
     * does this only once.
     */
    private boolean rfOpened = false;
    private ExternalReader outerReader = null;
    /**
     * Set once in the constructor; it chooses the branch taken by both poll() and release().
     */
    private ReaderTypeEnum readerType = ReaderTypeEnum.INNER;

    RfSlotMonitor(
            SlotResultListener callback,
            OnCardInfoListener onCardInfoListener,
            ExternalReader outerReader,
            boolean felicaEnabled,
            byte[] felicaSystemCode,
            byte[] felicaRequestCode,
            RfCardTypeEnum readOnlyCardType
    ) {
        this.listener = onCardInfoListener;
        this.felicaEnabled = felicaEnabled;
        this.felicaSystemCode = felicaSystemCode;
        this.felicaRequestCode = felicaRequestCode;
        this.readOnlyCardType = readOnlyCardType;
        this.cardInfo = new CardInfoEntity();
        this.callback = callback;

        // A non-null external reader sends every later poll and the release through the external
        // path.
        if (outerReader != null) {
            this.outerReader = outerReader;
            this.readerType = ReaderTypeEnum.OUTER;
            // 外接读卡器先下电复位
            this.outerReader.powerOff();
        } else {
            // 关闭上次遗留的非接模块
            Ddi.ddi_rf_close();
        }
        LogUtils.debug("开启非接卡槽寻卡");
    }

    @Override
    public void poll() {
        long beginTime = System.currentTimeMillis();
        // Retries for roughly 100 ms and returns as soon as a card is reported.
        while (System.currentTimeMillis() - beginTime <= 100) {
            // 外接读卡器路径
            if (readerType == ReaderTypeEnum.OUTER) {
                byte[] buff = new byte[16];
                if (outerReader.searchCard(500, buff) == 0) {
                    outerReader.activate();
                    CardSlotManager.getInstance().setSlotState(CardSlotTypeEnum.RF, true, true);
                    // The external reader's buffer holds the SAK at the index given by its first
                    // byte; for example, buff[0] = 5 reads buff[5].
                    cardInfo.rfCardType = CardTypeMapper.rfCardTypeFromSak(buff[buff[0]]);
                    cardInfo.cardExistslot = CardSlotTypeEnum.RF;
                    cardInfo.isICC = true;
                    callback.onSlotResult(this, new SearchResult(
                            0,
                            cardInfo,
                            listener
                    ));
                    return;
                }
                // On a miss the loop retries until the window ends, so the built-in module code
                // below is never reached on this path.
                continue;
            }

            // 内置 NFC
            if (!rfOpened) {
                int rfRet = Ddi.ddi_rf_open();
                LogUtils.debug("非接卡槽打开");
                // An open result of -3 is accepted like a non-negative one, and configuration
                // continues.
                if (rfRet >= 0 || rfRet == -3) {
                    // The RF slot is flagged in CardSlotManager only when this ioctl returns 0,
                    // before any card is found.
                    int ret = Ddi.ddi_rf_ioctl_for_java(0x10, 1, new byte[]{1}, new int[1], new byte[1]);
                    if (ret == 0)
                        CardSlotManager.getInstance().setSlotState(CardSlotTypeEnum.RF, true, true);

                    // Felica codes are set only when Felica is enabled and the code is non-null,
                    // and always before power-on.
                    if (felicaEnabled) {
                        if (felicaSystemCode != null)
                            Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
                        if (felicaRequestCode != null)
                            Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
                    }

                    // The mode passed here comes from powerOnMode(), so a single-type restriction
                    // or the Felica flag changes it.
                    rfRet = Ddi.ddi_rf_poweron(powerOnMode());
                    LogUtils.debug("ddi_rf_poweron ret:{}", rfRet);
                } else {
                    LogUtils.debug("ddi_rf_open ret:{}", rfRet);
                }

                // G870 每轮都重新打开非接模块
                if (!Build.MODEL.equals("G870")) {
                    // On the one model checked here rfOpened stays false, so open, configuration
                    // and power-on repeat on every poll, matching the shutdown at the end of
                    // poll().
                    rfOpened = true;
                }
            }

            int currentState = Ddi.ddi_rf_get_status();
            // Status 2 calls onMultipleCards and keeps looping, so one window can call the
            // listener many times. Statuses 0 and 1 simply loop.
            if (currentState > 1) {
                if (currentState == 2) {
                    if (listener != null) {
                        listener.onMultipleCards();
                    }
                    continue;
                }

                RfCardTypeEnum rfCardType = null;
                // Statuses 3, 4 and 7 map directly to a type. Any other status above 2 falls back
                // to reading the SAK, and if that read fails the type stays null while the card is
                // still reported.
                switch (currentState) {
                    case 0x03:
                        rfCardType = RfCardTypeEnum.TYPE_A_CPU;
                        break;
                    case 0x04:
                        rfCardType = RfCardTypeEnum.TYPE_B_CPU;
                        break;
                    case 0x07:
                        rfCardType = RfCardTypeEnum.FELICA;
                        break;
                    default:
                        byte[] bytes = new byte[1];
                        int ret = Ddi.ddi_rf_ioctl_Sak(bytes);
                        LogUtils.error("ddi_rf_ioctl_Sak ret:{}", ret);
                        if (ret == 0) {
                            rfCardType = CardTypeMapper.rfCardTypeFromSak(bytes[0]);
                        }
                        break;
                }

                cardInfo.rfCardType = (rfCardType);
                cardInfo.cardExistslot = CardSlotTypeEnum.RF;
                cardInfo.isICC = true;
                callback.onSlotResult(this, new SearchResult(
                        0,
                        cardInfo,
                        listener
                ));
                return;
            }
        }

        // G870 每轮结束后关闭非接模块
        if (Build.MODEL.equals("G870")) {
            // This shutdown runs only when no card was reported in the window, because detection
            // returns earlier.
            Ddi.ddi_rf_poweroff();
            LogUtils.debug("非接卡槽关闭");
            Ddi.ddi_rf_close();
            rfOpened = false;
        }
    }

    @Override
    public void release() {
        // The RF slot state is cleared for both reader types.
        CardSlotManager.getInstance().setSlotState(CardSlotTypeEnum.RF, false);
        LogUtils.debug("非接卡槽关闭");
        if (readerType == ReaderTypeEnum.OUTER) {
            outerReader.powerOff();
        } else {
            // The internal shutdown runs remove, power-off and close in that order.
            Ddi.ddi_rf_remove();
            Ddi.ddi_rf_poweroff();
            Ddi.ddi_rf_close();
        }
    }

    /**
     * Maps a single-type restriction to a mode: TYPE_A_CPU gives 1, TYPE_B_CPU 2 and FELICA 4. Any
     * other restriction, or none, gives 3, or 4 when Felica is enabled.
     */
    private int powerOnMode() {
        if (readOnlyCardType != null) {
            switch (readOnlyCardType) {
                case TYPE_A_CPU: return 1;
                case TYPE_B_CPU: return 2;
                case FELICA: return 4;
            }
        }
        return !felicaEnabled ? 3 : 4;
    }
}
