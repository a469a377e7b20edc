/*
 * Drives one card slot through the Ddi native layer: a contact or PSAM slot addressed by its PSAM
 * index, or the contactless (RF) slot, which can instead be served by an ExternalReader once
 * initCardReader selects OUTER. Power-on and activation mark the slot active in the shared
 * CardSlotManager, and power-off and removal clear that mark. Both exchangeAPDUCmd variants route
 * each command by slot type and then reader type. Every public method that calls native code
 * catches exceptions, NoSuchMethodError and UnsatisfiedLinkError, and reports them as null, false
 * or -1 instead of letting them propagate.
 */
package com.dorvovan.oaf.apiv3.card.cpu;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.card.cpu.APDUEntity;
import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeMapper;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrRfIdcApdu;

import java.util.Arrays;

class CpuCardHandlerImpl implements CPUCardHandler {

    private Context context;
    private CardSlotTypeEnum slotType;
    /**
     * Defaults to INNER, so the Ddi paths are used until initCardReader is called; only the RF
     * branches, active and remove read this field.
     */
    private ReaderTypeEnum readerType = ReaderTypeEnum.INNER;
    /**
     * Created up front but only used when readerType is OUTER.
     */
    private ExternalReader externalReader = new ExternalReader();

    CpuCardHandlerImpl(Context context, CardSlotTypeEnum slotType) {
        this.context = context;
        this.slotType = slotType;
    }

    @Override
    public void initCardReader(ReaderTypeEnum readType) {
        this.readerType = readType;
    }

    @Override
    public String readUid() {
        // Always queries the internal RF reader, whatever slotType and readerType are set to; any
        // nonzero result yields null.
        try {
            String uid = null;
            byte[] rspData = new byte[64];
            int result = Ddi.ddi_rf_ioctl_Uid(rspData);
            // Example: rspData[0] = 4 copies rspData[1..4] and returns 8 hex characters.
            if (result == 0) {
                // byte[0]為uid長度,以byte[1]開始為uid
                uid = ByteUtils.byteArray2HexString(Arrays.copyOfRange(rspData, 1, rspData[0]+1));
            }
            return uid;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean powerOn(byte[] atrOut) {
        // A null buffer is rejected before any hardware call.
        if (atrOut == null) {
            return false;
        }
        try {
            // 非接走激活流程
            if (slotType == CardSlotTypeEnum.RF) {
                // Returns true without writing anything into atrOut and without changing the slot
                // state.
                return true;
            }
            byte[] atrTemp = new byte[64];
            // The ATR comes back length-prefixed in a 64-byte scratch buffer, so the caller's
            // array is never handed to native code.
            int ret = Ddi.ddi_iccpsam_poweron(CardTypeMapper.getPsamIndex(slotType), atrTemp);
            LogUtils.debug("ddi_iccpsam_poweron return:{}", ret);
            if (ret == 0) {
                // The slot is marked active before the ATR is copied out.
                CardSlotManager.getInstance().setSlotState(slotType, true);
                LogUtils.debug("atr:{}", ByteUtils.byteArray2HexStringWithSpace(atrTemp));
                // Copies the length byte plus the ATR. Example: atrTemp[0] = 0x13 copies 20 bytes.
                // If atrOut is shorter than that, arraycopy throws, and the method returns false
                // through the catch.
                System.arraycopy(atrTemp, 0, atrOut, 0, atrTemp[0] + 1);
                return true;
            } else {
                LogUtils.debug("poweron fail");
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void powerOff() {
        try {
            // RF power-off goes to the external reader or to the internal poweroff-then-close
            // sequence. Contact slots power off and then close the same PSAM index.
            if (slotType == CardSlotTypeEnum.RF) {
                LogUtils.debug("非接卡槽关闭");
                if (readerType == ReaderTypeEnum.OUTER) {
                    externalReader.powerOff();
                } else {
                    Ddi.ddi_rf_poweroff();
                    Ddi.ddi_rf_close();
                }
            } else {
                Ddi.ddi_iccpsam_poweroff(CardTypeMapper.getPsamIndex(slotType));
                Ddi.ddi_iccpsam_close(CardTypeMapper.getPsamIndex(slotType));
            }
            // Reached only if no call above threw, so an exception leaves the slot state as it
            // was.
            CardSlotManager.getInstance().setSlotState(slotType, false);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public int exchangeAPDUCmd(APDUEntity apduEntity) {
        if (apduEntity == null) {
            // -2 marks a null entity, kept apart from the -1 used for every transmission failure.
            return -2;
        }
        try {
            LogUtils.debug("APDU数据\ngetCla:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getCla()})
                    + "\ngetIns:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getIns()})
                    + "\ngetLc:" + apduEntity.getLc()
                    + "\ngetLe:" + apduEntity.getLe()
                    + "\ngetP1:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP1()})
                    + "\ngetP2:" + ByteUtils.byteArray2HexStringWithSpace(new byte[]{apduEntity.getP2()})
                    + "\ngetDataIn:" + ByteUtils.byteArray2HexStringWithSpace(apduEntity.getDataIn()));

            // Worst case is a 4-byte header, an Lc byte, Lc data bytes and an Le byte, which is Lc
            // + 6. length counts the bytes actually filled.
            byte[] cApdu = new byte[apduEntity.getLc() + 6];
            byte[] rApdu = new byte[1024];
            int[] rApduLen = new int[1];
            int length = 4;
            cApdu[0] = apduEntity.getCla();
            cApdu[1] = apduEntity.getIns();
            cApdu[2] = apduEntity.getP1();
            cApdu[3] = apduEntity.getP2();
            // Example: Lc = 2 with data A0 00 sets cApdu[4] = 02 and puts the data at indexes 5 to
            // 6, leaving length = 7.
            if ((apduEntity.getLc() & 0xff) > 0) {
                cApdu[length] = (byte) (apduEntity.getLc() & 0xff);
                System.arraycopy( apduEntity.getDataIn(), 0,cApdu, ++length, apduEntity.getLc());
                length += apduEntity.getLc();
            }
            // An Le of -1 means no Le byte is sent. Any other Le is appended as its low byte, so
            // Le = 0 sends 00 and, in the example above, gives length 8.
            if (apduEntity.getLe() != -1 && (apduEntity.getLe() & 0xff) >= 0) {
                cApdu[length++] = (byte) (apduEntity.getLe() & 0xff);
            }
            LogUtils.debug("cApdu:{},length:{}", ByteUtils.byteArray2HexStringWithSpace(cApdu), length);

            int result;
            if (slotType == CardSlotTypeEnum.RF) {
                if (readerType == ReaderTypeEnum.OUTER) {
                    // The external reader gets a copy trimmed to length and a 10000 timeout. The
                    // internal paths pass the full buffer with an explicit length and a 1023-byte
                    // response limit.
                    result = externalReader.exchangeApdu(Arrays.copyOf(cApdu, length), rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", result);
                } else {
                    result = Ddi.ddi_rf_exchange_apdu(cApdu, length, rApdu, rApduLen, 1024-1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", result);
                }
            } else {
                result = Ddi.ddi_iccpsam_exchange_apdu(CardTypeMapper.getPsamIndex(slotType), cApdu, length, rApdu, rApduLen, 1024-1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", result);
            }

            if (result == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
                int lenth = rApduLen[0];
                // The last two response bytes are the status words. Example: 12 34 90 00 gives swa
                // 0x90, swb 0x00, dataOut 12 34 and dataOutLen 2. A response shorter than 2 bytes
                // returns -1 and leaves the entity untouched.
                if (lenth >= 2) {
                    byte swa = rApdu[lenth - 2];
                    byte swb = rApdu[lenth - 1];
                    apduEntity.setSwa(swa);
                    apduEntity.setSwb(swb);
                    apduEntity.setDataOut(Arrays.copyOfRange(rApdu, 0, rApduLen[0] - 2));
                    apduEntity.setDataOutLen(rApduLen[0] - 2);
                    return 0;
                } else {
                    return -1;
                }
            } else {
                LogUtils.debug("exchangeAPDUCmd fail");
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] exchangeAPDUCmd(byte[] apdu) {
        // Sends the caller's bytes unchanged. The returned array includes the two trailing status
        // bytes, and it is null for empty input, a nonzero driver result or an exception.
        byte[] out = null;
        byte[] rApdu = null;
        try {
            if (apdu == null || apdu.length <= 0) {
                return out;
            }
            rApdu = new byte[1024];
            int[] rApduLen = new int[1];
            int resultCode;
            if (slotType == CardSlotTypeEnum.RF) {
                if (readerType == ReaderTypeEnum.OUTER) {
                    resultCode = externalReader.exchangeApdu(apdu, rApdu, rApduLen, 10000);
                    LogUtils.debug("externalReader.exchangeApdu return:{}", resultCode);
                } else {
                    resultCode = Ddi.ddi_rf_exchange_apdu(apdu, apdu.length, rApdu, rApduLen, 1024-1);
                    LogUtils.debug("ddi_rf_exchange_apdu return:{}", resultCode);
                }
            } else {
                resultCode = Ddi.ddi_iccpsam_exchange_apdu(CardTypeMapper.getPsamIndex(slotType), apdu, apdu.length, rApdu, rApduLen, 1024-1);
                LogUtils.debug("ddi_iccpsam_exchange_apdu return:{}", resultCode);
            }

            if (resultCode == 0) {
                LogUtils.debug("rApdu:{}", ByteUtils.byteArray2HexStringWithSpace(Arrays.copyOfRange(rApdu, 0, rApduLen[0])));
                // Trimmed to the driver-reported length, so the unused part of the 1024-byte
                // buffer is never returned.
                out = Arrays.copyOfRange(rApdu, 0, rApduLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return out;
    }

    @Override
    public byte[] exchangeAPDUCmdForIdentityCard(byte[] apdu) {
        try {
            if (apdu == null) {
                return null;
            }

            LogUtils.debug("in apdu:{}", ByteUtils.byteArray2HexString(apdu));
            StrRfIdcApdu strRfIdcApduInput = new StrRfIdcApdu();
            StrRfIdcApdu strRfIdcApduOutput = new StrRfIdcApdu();
            strRfIdcApduInput.setLen(apdu.length);
            strRfIdcApduInput.setApdu(apdu);
            int result = Ddi.ddi_innerkey_ioctl_identity_card(strRfIdcApduInput, strRfIdcApduOutput);
            LogUtils.debug("result:{}", result);
            if (result == 0) {
                LogUtils.debug("out len:{}", strRfIdcApduOutput.getLen());
                LogUtils.debug("out apdu:{}", ByteUtils.byteArray2HexString(strRfIdcApduOutput.getApdu()));
                // The output struct's apdu array is returned as it is; its getLen value is only
                // logged, not used to trim it.
                return strRfIdcApduOutput.getApdu();
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public boolean active() {
        try {
            // A slot that CardSlotManager already reports as active is not reactivated; the method
            // returns true after the three-argument state update.
            if (CardSlotManager.getInstance().isSlotActive(slotType)) {
                CardSlotManager.getInstance().setSlotState(slotType,true,false);
                return true;
            }
            int ret;
            // slotType is not checked here, so the reader chosen depends only on readerType.
            if (readerType == ReaderTypeEnum.OUTER) {
                ret = externalReader.activate();
            } else {
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("activate return:{}", ret);
            }
            if (ret == 0) {
                CardSlotManager.getInstance().setSlotState(slotType, true);
                return true;
            } else {
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("active fail");
            return false;
        }
    }

    @Override
    public boolean remove() {
        try {
            int ret = 0;
            if (readerType == ReaderTypeEnum.OUTER) {
                // 外部读卡器直接返回成功
                ret = 0;
            } else {
                // Internal readers use Ddi's RF remove; any nonzero result returns false and keeps
                // the slot state.
                ret = Ddi.ddi_rf_remove();
            }
            LogUtils.debug("remove return:{}", ret);
            if (ret == 0) {
                // The slot is cleared only on success, including the OUTER case, which always
                // reaches here with 0.
                CardSlotManager.getInstance().setSlotState(slotType, false);
                return true;
            } else {
                return false;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            LogUtils.debug("remove fail");
            return false;
        }
    }

}
