/*
 * Builds the monitor for one slot type, giving each the shared result listener and the caller's
 * listener.
 */
package com.dorvovan.oaf.apiv3.device.reader;

/**
 * 卡槽监控器工厂
 */
class SlotMonitorFactory {

    static SlotMonitor createMonitor(SlotResultListener resultListener, CardSlotTypeEnum cardSlotType,
                                     OnCardInfoListener listener, ExternalReader externalReader,
                                     boolean supportFelica, byte[] felicaSystemCode, byte[] felicaRequestCode,
                                     RfCardTypeEnum rfCardTypeEnum, boolean magRawData){
        // RF gets the Felica, card-type and external-reader settings, ICC and PSAM only the
        // listeners, and every other type, SWIPE included, an MscSlotMonitor with the raw-data
        // flag; a null slot type throws NullPointerException.
        switch (cardSlotType) {
            case RF:
                return new RfSlotMonitor(resultListener, listener, externalReader, supportFelica, felicaSystemCode, felicaRequestCode, rfCardTypeEnum);
            case ICC1:
            case ICC2:
            case ICC3:
            case PSAM1:
            case PSAM2:
            case PSAM3:
                return new IccSlotMonitor(resultListener, listener);
            default:
                return new MscSlotMonitor(resultListener, listener, magRawData);
        }
    }
}
