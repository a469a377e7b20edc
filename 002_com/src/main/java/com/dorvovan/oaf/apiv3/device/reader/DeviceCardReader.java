/*
 * Implements CardReader on top of the Ddi native calls. searchCard checks its arguments, copies
 * the Felica, single-card-type, raw-data and reader-choice settings into the CardSearchManager
 * singleton and starts the asynchronous search, while open, close, isCardExist, getRfCardType and
 * getRfCardInfo drive the slots directly. Most setters only store values, so they must be called
 * before searchCard or open; setMagReaderRawData also writes its flag to the magnetic reader at
 * once. After setSearchReader(OUTER), opening and closing the RF slot go through ExternalReader.
 * Every method catches exceptions, NoSuchMethodError and UnsatisfiedLinkError, prints the stack
 * trace and returns -1, null, false or nothing.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrPiccAInfo;
import com.xinguodu.ddiinterface.struct.StrPiccBInfo;

import java.util.Arrays;
import java.util.HashSet;

/**
 * 读卡设备实现,设备常规操作都在此实现
 */
class DeviceCardReader implements CardReader {

    // 标识外置读卡器接口类
    private ReaderTypeEnum searchReaderType = ReaderTypeEnum.INNER;
    /**
     * Created only by setSearchReader(OUTER); open and close use it whenever searchReaderType is
     * OUTER.
     */
    private ExternalReader externalReader;

    private Context context;
    // felica
    private boolean supportFelica;
    /**
     * Sent to the native layer only while supportFelica is true; null skips it.
     */
    private byte[] felicaSystemCode;
    /**
     * One-element array built by setFelicaRequestCode; open sends only index 0.
     */
    private byte[] felicaRequestCode;
    // 指定寻某一类型卡
    private RfCardTypeEnum readOnlyCardType;
    // 磁条卡原始数据
    private boolean magRawData;

    public DeviceCardReader(Context context) {
        this.context = context;
    }

    /**
     * 寻卡接口
     *
     * @param cardSlotTypes 卡槽类型
     * @param timeoutS      寻卡超时时间
     * @return int          返回码
     */
    @Override
    public int searchCard(HashSet<CardSlotTypeEnum> cardSlotTypes, int timeoutS, OnCardInfoListener listener) {
        try {
            //参数校验 卡槽不能为空同时不能为PASM卡槽。
            if (cardSlotTypes == null || cardSlotTypes.size() == 0 || timeoutS < 0 || listener == null) {
                return -2;
            } else if (cardSlotTypes.contains(CardSlotTypeEnum.PSAM1) || cardSlotTypes.contains(CardSlotTypeEnum.PSAM2) ||
                    cardSlotTypes.contains(CardSlotTypeEnum.PSAM3)) {
                // PSAM slots give -2 even when mixed with others, e.g. {RF, PSAM1}.
                return -2;
            }

            // 1 设置各类参数
            CardSearchManager.getInstance().setSupportFelica(supportFelica);
            // The settings are stored before startSearch because the monitors are built from them
            // inside that call.
            CardSearchManager.getInstance().setFelicaSystemCode(felicaSystemCode);
            CardSearchManager.getInstance().setFelicaRequestCode(felicaRequestCode);
            CardSearchManager.getInstance().setRfCardType(readOnlyCardType);
            CardSearchManager.getInstance().setMagRawData(magRawData);
            // 2 外置读卡器,内置则置空
            if (searchReaderType == ReaderTypeEnum.OUTER) {
                CardSearchManager.getInstance().setExternalReader(externalReader);
            } else {
                // Cleared explicitly because the manager otherwise keeps a reader set by an
                // earlier call.
                CardSearchManager.getInstance().setExternalReader(null);
            }
            // 3 发起寻卡
            CardSearchManager.getInstance().startSearch(cardSlotTypes, timeoutS, listener);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // 0 means the search was started; the card result arrives later through the listener.
        return 0;
    }

    /**
     * 停止寻卡
     */
    @Override
    public void stopSearch() {
        try {
            CardSearchManager.getInstance().stopSearch();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * 打开卡槽
     *
     * @param cardSlotType 卡槽类型
     */
    @Override
    public void open(CardSlotTypeEnum cardSlotType) {
        if (cardSlotType == null) {
            return;
        }
        try {
            switch (cardSlotType) {
                case SWIPE:
                    // Opening the swipe slot does nothing here, although close calls
                    // ddi_mag_close.
                    break;
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    // Index from CardTypeMapper: 0 for ICC1 to ICC3, 1 to 3 for PSAM1 to PSAM3.
                    Ddi.ddi_iccpsam_open(CardTypeMapper.getPsamIndex(cardSlotType));
                    break;
                case RF:
                    LogUtils.debug("非接卡槽打开");
                    // 外置
                    if (searchReaderType == ReaderTypeEnum.OUTER) {
                        final byte[] atr = new byte[16];
                        // Searches with a fixed 60000 ms timeout; the returned ATS in atr is
                        // discarded and the return code is only logged, so open reports no
                        // failure.
                        final int ret = externalReader.searchCard(60000, atr);
                        LogUtils.debug("mExternalReader.powerOn ret:{}", ret);
                    } else {
                        // 内置
                        Ddi.ddi_rf_open();
                        // The Felica codes are written after ddi_rf_open and before power-on.
                        if (supportFelica ) {
                            if ( felicaSystemCode != null ) {
                                Ddi.ddi_rf_iotrl_felica_set_syscode(felicaSystemCode);
                            }
                            if ( felicaRequestCode != null ) {
                                Ddi.ddi_rf_iotrl_felica_set_reqcode(felicaRequestCode[0]);
                            }
                        }
                        // The poll mode depends on readOnlyCardType and supportFelica, so both
                        // setters must run before open.
                        final int ret = Ddi.ddi_rf_poweron(getRfPollMode());
                        LogUtils.debug("ddi_rf_poweron ret:{}", ret);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * 寻卡类型枚举转换ddi
     */
    private int getRfPollMode() {
        // A set single card type returns 1 for TYPE_A_CPU, 2 for TYPE_B_CPU or 4 for FELICA; any
        // other case gives 4 with Felica support and 3 without. Example: readOnlyCardType S50 with
        // supportFelica false falls through the switch and yields 3.
        int result = 4;
        if (readOnlyCardType != null) {
            switch (readOnlyCardType) {
                case TYPE_A_CPU:
                    return 1;
                case TYPE_B_CPU:
                    return 2;
                case FELICA:
                    return 4;
                default:
                    break;
            }
        }
        if ( !supportFelica ) {
            result = 3;
        }
        return result;
    }

    /**
     * 关闭卡槽。
     *
     * @param cardSlotType 卡槽类型
     */
    @Override
    public void close(CardSlotTypeEnum cardSlotType) {
        if (cardSlotType == null) {
            return;
        }
        try {
            switch (cardSlotType) {
                case SWIPE:
                    Ddi.ddi_mag_close();
                    break;
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    int index = CardTypeMapper.getPsamIndex(cardSlotType);
                    // Powers off before closing, using the same index as open.
                    Ddi.ddi_iccpsam_poweroff(index);
                    Ddi.ddi_iccpsam_close(index);
                    break;
                case RF:
                    if (searchReaderType == ReaderTypeEnum.OUTER) {
                        // The external reader's powerOff result is ignored.
                        externalReader.powerOff();
                    } else {
                        // The built-in RF reader is torn down in the order remove, power off,
                        // close.
                        Ddi.ddi_rf_remove();
                        Ddi.ddi_rf_poweroff();
                        LogUtils.debug("非接卡槽关闭");
                        Ddi.ddi_rf_close();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the slot, then reads its status up to five times with no pause; a status above 1
     * returns true at once and leaves the slot open, while five low readings close it and return
     * false. SWIPE and unknown slots return false.
     */
    @Override
    public boolean isCardExist(CardSlotTypeEnum cardSlotType) {
        if (cardSlotType == null) {
            return false;
        }
        try {
            int resultCode;
            switch (cardSlotType) {
                case SWIPE:
                    break;
                case ICC1:
                case ICC2:
                case ICC3:
                case PSAM1:
                case PSAM2:
                case PSAM3:
                    open(cardSlotType);
                    for (int i = 0; i < 5; i++) {
                        int index = CardTypeMapper.getPsamIndex(cardSlotType);
                        resultCode = Ddi.ddi_iccpsam_get_status(index);
                        LogUtils.debug("ddi_iccpsam_get_status {}", resultCode);
                        if (resultCode > 1) {
                            return true;
                        }
                    }
                    close(cardSlotType);
                    break;
                case RF:
                    open(cardSlotType);
                    for (int j = 0; j < 5; j++) {
                        resultCode = Ddi.ddi_rf_get_status();
                        LogUtils.debug("ddi_rf_get_status {}", resultCode);
                        if (resultCode > 1) {
                            return true;
                        }
                    }
                    close(cardSlotType);
                    break;
                default:
                    break;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Reads the RF status up to five times without opening the slot, so open(RF) must come first.
     * Status 2 gives null, 3 TYPE_A_CPU, 4 TYPE_B_CPU and 7 FELICA; any other status above 1 reads
     * the SAK and maps it, e.g. SAK 0x08 gives S50. Five readings of 1 or less give null.
     */
    @Override
    public RfCardTypeEnum getRfCardType(CardSlotTypeEnum cardSlotType) {
        if (cardSlotType == null || cardSlotType != CardSlotTypeEnum.RF) {
            return null;
        }
        try {
            int status;
            for (int i = 0; i < 5; i++) {
                status = Ddi.ddi_rf_get_status();
                LogUtils.debug("ddi_rf_get_status {}", status);
                if (status > 1) {
                    switch (status) {
                        case 2:
                            return null;
                        case 3:
                            return RfCardTypeEnum.TYPE_A_CPU;
                        case 4:
                            return RfCardTypeEnum.TYPE_B_CPU;
                        case 7:
                            return RfCardTypeEnum.FELICA;
                        default:
                            byte[] sak = new byte[1];
                            status = Ddi.ddi_rf_ioctl_Sak(sak);
                            LogUtils.debug("sak:{}", ByteUtils.byteArray2HexString(sak));
                            // A failed SAK read, with a non-zero status, gives null.
                            if (status == 0) {
                                return CardTypeMapper.rfCardTypeFromSak(sak[0]);
                            } else {
                                return null;
                            }
                    }
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    /**
     * Fills the entity from the native PICC info and returns 0, or -1 on a native error or
     * exception. uid and ats are trimmed to their reported lengths and left untouched when that
     * length is 0, so a reused entity can keep earlier values.
     */
    @Override
    public int getRfCardInfo(TypeAInfoEntity typeAInfoEntity) {
        try {
            StrPiccAInfo info = new StrPiccAInfo();
            int ddiRet = Ddi.ddi_rf_ioctl_picc_info(info);
            if (ddiRet == 0) {
                if (info.getUid_len() > 0) {
                    typeAInfoEntity.uid = Arrays.copyOfRange(info.getUid(), 0, info.getUid_len());
                }
                typeAInfoEntity.sak = info.getSak();
                typeAInfoEntity.atqa = info.getAtqa();
                if (info.getAts_len() > 0) {
                    typeAInfoEntity.ats = Arrays.copyOfRange(info.getAts(), 0, info.getAts_len());
                }
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same pattern for type B: atqb and attrResp are trimmed to their lengths and set only when
     * the length is positive.
     */
    @Override
    public int getRfCardInfo(TypeBInfoEntity typeBInfo) {
        try {
            StrPiccBInfo info = new StrPiccBInfo();
            int ddiRet = Ddi.ddi_rf_ioctl_picc_info(info);
            if (ddiRet == 0) {
                if (info.getAtqb_len() > 0) {
                    typeBInfo.atqb = Arrays.copyOfRange(info.getAtqb(), 0, info.getAtqb_len());
                }
                if (info.getAttr_rsp_len() > 0) {
                    typeBInfo.attrResp = Arrays.copyOfRange(info.getAttr_rsp(), 0, info.getAttr_rsp_len());
                }
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A null slot or negative etu is ignored; the slot is opened first and etu is cast to a byte,
     * so 372 becomes 116.
     */
    @Override
    public void setETU(CardSlotTypeEnum cardSlotType, int etu) {
        if (cardSlotType == null || etu < 0) {
            return;
        }
        try {
            open(cardSlotType);
            Ddi.ddi_iccpsam_ioctl_etud((byte) CardTypeMapper.getPsamIndex(cardSlotType), (byte) etu);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSupportFelica(boolean supportFelica) {
        this.supportFelica = supportFelica;
    }

    @Override
    public void setFelicaSystemCode(byte[] systemCode) {
        this.felicaSystemCode = systemCode;
    }

    @Override
    public void setFelicaRequestCode(byte requestCode) {
        // Wrapped in a one-element array so open can send felicaRequestCode[0].
        felicaRequestCode = new byte[]{requestCode};
    }

    @Override
    public void setReadOnlyOneCardType(RfCardTypeEnum cardType) {
        readOnlyCardType = cardType;
    }

    /**
     * Opens the magnetic reader, stores the flag for later searches, writes on or off through the
     * ioctl, and closes the reader in finally.
     */
    @Override
    public void setMagReaderRawData(boolean rawData) {
        try {
            Ddi.ddi_mag_open();
            if (rawData) {
                magRawData = true;
                LogUtils.debug("开启数据原始数据");
                Ddi.ddi_mag_ioctl_for_java(21, 1, new byte[]{1}, new int[1], new byte[20]);
            } else {
                magRawData = false;
                LogUtils.debug("关闭读原始数据");
                Ddi.ddi_mag_ioctl_for_java(21, 1, new byte[]{0}, new int[1], new byte[20]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        } finally {
            // Closes the reader whether or not the ioctl succeeded.
            Ddi.ddi_mag_close();
        }
    }

    @Override
    public int setSearchReader(ReaderTypeEnum readerTypeEnum) {
        // Builds a fresh ExternalReader on each OUTER call; after switching back to INNER the old
        // object stays but no path uses it. Always returns 0.
        this.searchReaderType = readerTypeEnum;
        if ( readerTypeEnum == ReaderTypeEnum.OUTER ) {
            externalReader = new ExternalReader();
        }
        return 0;
    }
}
