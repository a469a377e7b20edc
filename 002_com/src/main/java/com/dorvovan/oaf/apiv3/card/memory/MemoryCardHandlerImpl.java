/*
 * Maps a generic memory-card interface onto the static Ddi driver routines for contact memory
 * chips. Each operation takes a request entity and switches on its card type. It fills the driver
 * struct for that chip family (StrAT24CXX, StrIs23sc1604, StrAT88CXX or the SLE structs) with
 * address, length, zone and a per-model type code, then calls the matching Ddi routine. Driver
 * results are collapsed: a nonzero return becomes -1 (null for read), and -2 marks a null request
 * or a card type the operation does not offer. Any Exception, NoSuchMethodError or
 * UnsatisfiedLinkError raised on the way is printed and reported as -1 or null.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeMapper;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrAT24CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXXReadEc;
import com.xinguodu.ddiinterface.struct.StrAT88CXXVerify;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604Verify;
import com.xinguodu.ddiinterface.struct.StrSle4428;
import com.xinguodu.ddiinterface.struct.StrSle4442;

import java.util.Arrays;

/**
 * Package-private, so instances are created only from inside this package. Apart from the two
 * constructor-set fields, no state is kept between calls: each method builds fresh driver structs
 * from its request and leaves nothing behind.
 */
class MemoryCardHandlerImpl implements MemoryCardHandler {

    private Context context;
    /**
     * Index that CardTypeMapper.getPsamIndex derives from the slot enum, computed once at
     * construction and fixed for the life of this handler.
     */
    private int slotCode;

    /**
     * Neither argument is checked; the slot enum is handed straight to getPsamIndex, so what
     * happens for a null enum is decided there.
     */
    MemoryCardHandlerImpl(Context context, CardSlotTypeEnum cardSlotTypeEnum) {
        this.context = context;
        slotCode = CardTypeMapper.getPsamIndex(cardSlotTypeEnum);
    }

    /**
     * Picks the Ddi reset routine for the card type and reduces its result to 0 on success or -1
     * on any failure. A null type, and each of the seven AT24C models, gets -2 before any driver
     * call is made.
     */
    @Override
    public int reset(CardTypeEnum cardTypeEnum) {
        if (cardTypeEnum == null)
            return -2;

        // Starting at -1 means a CardTypeEnum value with no case here falls out of the switch and
        // is reported as -1 rather than as success.
        int ret = -1;
        try {
            switch (cardTypeEnum) {
                // The AT24C cases return -2 straight away, so no reset request ever reaches the
                // driver for these models.
                case AT24C01: {
                    return -2;
                }
                case AT24C02: {
                    return -2;
                }
                case AT24C04: {
                    return -2;
                }
                case AT24C08: {
                    return -2;
                }
                case AT24C16: {
                    return -2;
                }
                case AT24C32: {
                    return -2;
                }
                case AT24C64: {
                    return -2;
                }
                // AT88SC101, AT88SC102 and IS23SC1604 all go through the same parameterless
                // IS23SC1604 reset, so the driver receives nothing that tells these three types
                // apart at reset time.
                case AT88SC101: {
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                }
                case AT88SC102: {
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                }
                case AT88SC153: {
                    // AT88SC153 and AT88SC1608 share the AT88SCXX reset routine and differ only in
                    // the byte argument: 0 here, 1 in the next case.
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 0);
                    break;
                }
                case AT88SC1608: {
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte) 1);
                    break;
                }
                case IS23SC1604: {
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                }
                case SLE4428: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_reset();
                    break;
                }
                case SLE4442: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_reset();
                    break;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Catching NoSuchMethodError and UnsatisfiedLinkError as well as Exception means a
            // device whose native library is absent, or lacks this routine, gets -1 here instead
            // of the error reaching the caller.
            e.printStackTrace();
            return -1;
        }

        // Every nonzero driver code, positive or negative, is flattened to -1, so the caller
        // cannot see which driver error occurred.
        if (ret != 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Takes no card type, so the same driver call is made whatever memory card was used.
     */
    @Override
    public void powerOff() {
        // Unlike every other method here, this call is not wrapped in a try/catch, so an
        // UnsatisfiedLinkError or NoSuchMethodError from the native layer propagates to the
        // caller.
        Ddi.ddi_iccpsam_ioctl_memory_poweroff();
    }

    /**
     * Reads bytes from the card and returns them trimmed to the count the driver reports. It
     * returns null for a null request, a type with no case, a nonzero driver code or any caught
     * throwable. Every supported case sizes the buffer from getReadLen() and gives the driver that
     * same length through setLe. The one exception is the SLE4442 area-1 override. Example:
     * readLen 16 and a driver-reported count of 10 give a 10-byte array.
     */
    @Override
    public byte[] read(ReadEntity readEntity) {
        if (readEntity == null)
            return null;
        byte[] params = null;
        try {
            // One-element array used as an out-parameter; the driver writes the number of bytes it
            // placed in the buffer into element 0.
            int retLen[] = new int[1];
            int ret = -1;
            // If getCardType() returns null, switching on it throws NullPointerException, which
            // the catch below turns into a null result.
            switch (readEntity.getCardType()) {
                // The seven AT24C cases differ only in the type code given to the driver, 0
                // through 6 in model order; no zone is sent for these chips.
                case AT24C01: {
                    // A negative read length makes this allocation throw
                    // NegativeArraySizeException, which is caught and returned as null; a length
                    // of zero gives an empty buffer.
                    params = new byte[readEntity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(readEntity.getAddress());
                    strAT24CXX.setType(0);
                    strAT24CXX.setLe(readEntity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, params, retLen);
                    break;
                }
                case AT24C02: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(readEntity.getAddress());
                    strAT24CXX.setType(1);
                    strAT24CXX.setLe(readEntity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, params, retLen);
                    break;
                }
                case AT24C04: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(readEntity.getAddress());
                    strAT24CXX.setType(2);
                    strAT24CXX.setLe(readEntity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, params, retLen);
                    break;
                }
                case AT24C08: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(readEntity.getAddress());
                    strAT24CXX.setType(3);
                    strAT24CXX.setLe(readEntity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, params, retLen);
                    break;
                }
                case AT24C16: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(readEntity.getAddress());
                    strAT24CXX.setType(4);
                    strAT24CXX.setLe(readEntity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, params, retLen);
                    break;
                }
                case AT24C32: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(readEntity.getAddress());
                    strAT24CXX.setType(5);
                    strAT24CXX.setLe(readEntity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, params, retLen);
                    break;
                }
                case AT24C64: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(readEntity.getAddress());
                    strAT24CXX.setType(6);
                    strAT24CXX.setLe(readEntity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(strAT24CXX, params, retLen);
                    break;
                }
                // AT88SC101, AT88SC102 and IS23SC1604 all use the StrIs23sc1604 struct and the
                // IS23SC1604 read routine, told apart by type 0, 1 and 2; the request's zone
                // becomes the zone id.
                case AT88SC101: {
                    params = new byte[readEntity.getReadLen()];

                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(readEntity.getAddress());
                    strIs23sc1604.setLe(readEntity.getReadLen());
                    strIs23sc1604.setZoneId(readEntity.getZone());
                    strIs23sc1604.setType(0);

                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604, params, retLen);
                    break;
                }
                case AT88SC102: {
                    params = new byte[readEntity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(readEntity.getAddress());
                    strIs23sc1604.setLe(readEntity.getReadLen());
                    strIs23sc1604.setZoneId(readEntity.getZone());
                    strIs23sc1604.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604, params, retLen);
                    break;
                }
                // AT88SC153 and AT88SC1608 use StrAT88CXX with type 1 and 2 respectively, and
                // carry the request zone in the zone field.
                case AT88SC153: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT88CXX strAT88CXX = new StrAT88CXX();
                    strAT88CXX.setAddr(readEntity.getAddress());
                    strAT88CXX.setLe(readEntity.getReadLen());
                    strAT88CXX.setType(1);
                    strAT88CXX.setZone(readEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88CXX, params, retLen);
                    break;
                }
                case AT88SC1608: {
                    params = new byte[readEntity.getReadLen()];
                    StrAT88CXX strAT88CXX = new StrAT88CXX();
                    strAT88CXX.setAddr(readEntity.getAddress());
                    strAT88CXX.setLe(readEntity.getReadLen());
                    strAT88CXX.setType(2);
                    strAT88CXX.setZone(readEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(strAT88CXX, params, retLen);
                    break;
                }
                case IS23SC1604: {
                    params = new byte[readEntity.getReadLen()];
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(readEntity.getAddress());
                    strIs23sc1604.setLe(readEntity.getReadLen());
                    strIs23sc1604.setZoneId(readEntity.getZone());
                    strIs23sc1604.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(strIs23sc1604, params, retLen);
                    break;
                }
                // The SLE4428 struct has no zone field, so the request's zone value is placed in
                // the protect field.
                case SLE4428: {
                    params = new byte[readEntity.getReadLen()];
                    StrSle4428 strSle4428 = new StrSle4428();
                    strSle4428.setAddr(readEntity.getAddress());
                    strSle4428.setLe(readEntity.getReadLen());
                    strSle4428.setProtect(readEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_read(strSle4428, params, retLen);
                    break;
                }
                // For SLE4442 the request's zone value is carried as the area.
                case SLE4442: {
                    params = new byte[readEntity.getReadLen()];
                    StrSle4442 strSle4442 = new StrSle4442();
                    strSle4442.setAddr(readEntity.getAddress());
                    strSle4442.setLe(readEntity.getReadLen());
                    strSle4442.setArea(readEntity.getZone());
                    // area 1 is always read as 8 bytes from address 0
                    if(strSle4442.getArea() == 1) {
                        strSle4442.setAddr(0);
                        // The buffer is sized to 8 to match the length the driver is told to
                        // read, whatever getReadLen() asked for.
                        strSle4442.setLe(8);
                        params = new byte[8];
                    }
                    // Example: a request for area 1 at address 5 with readLen 32 is sent as
                    // address 0 and length 8 into an 8-byte buffer. The caller's address and
                    // length take no part in that read.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_read(strSle4442, params, retLen);
                    break;
                }
                // A card type with no case returns null here, before any driver call and before
                // the log line.
                default: {
                    return null;
                }
            }

            // The raw driver code is logged before being reduced to null-or-data, and this log
            // line is the only place that code appears.
            LogUtils.debug("read{}",ret);
            if (ret != 0)
                return null;
            // copyOfRange trims the buffer to the reported count. A negative count makes
            // copyOfRange throw, and the catch then returns null.
            return Arrays.copyOfRange(params, 0, retLen[0]);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the caller's data to the card. The length goes both into the struct's Le field and as
     * a separate argument to the driver. It returns 0 when the driver returns 0, -2 for a null
     * request, and -1 for a type with no case, a nonzero driver code or any caught throwable.
     * Every listed card type is supported here, unlike erase, verify and the EC methods. The data
     * array is passed as given, with no check here that its length matches getWriteLen().
     */
    @Override
    public int write(WriteEntity writeEntity) {
        if (writeEntity == null)
            return -2;

        // Initial -1 is overwritten by every case that reaches the driver; the cases that do not
        // reach it return directly.
        int ret = -1;
        try {
            // A null card type throws NullPointerException in this switch, which the catch turns
            // into -1.
            switch (writeEntity.getCardType()) {
                // The AT24C type codes 0 to 6 match those used by read, so a model is described to
                // the driver the same way for both directions.
                case AT24C01: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(writeEntity.getAddress());
                    strAT24CXX.setType(0);
                    strAT24CXX.setLe(writeEntity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT24C02: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(writeEntity.getAddress());
                    strAT24CXX.setType(1);
                    strAT24CXX.setLe(writeEntity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT24C04: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(writeEntity.getAddress());
                    strAT24CXX.setType(2);
                    strAT24CXX.setLe(writeEntity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT24C08: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(writeEntity.getAddress());
                    strAT24CXX.setType(3);
                    strAT24CXX.setLe(writeEntity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT24C16: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(writeEntity.getAddress());
                    strAT24CXX.setType(4);
                    strAT24CXX.setLe(writeEntity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT24C32: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(writeEntity.getAddress());
                    strAT24CXX.setType(5);
                    strAT24CXX.setLe(writeEntity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT24C64: {
                    StrAT24CXX strAT24CXX = new StrAT24CXX();
                    strAT24CXX.setAddr(writeEntity.getAddress());
                    strAT24CXX.setType(6);
                    strAT24CXX.setLe(writeEntity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(strAT24CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                // The IS23SC1604-family cases fill the struct exactly as read does (address,
                // length, zone id, type 0, 1 or 2), followed by the data array and length.
                case AT88SC101: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(writeEntity.getAddress());
                    strIs23sc1604.setLe(writeEntity.getWriteLen());
                    strIs23sc1604.setZoneId(writeEntity.getZone());
                    strIs23sc1604.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT88SC102: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(writeEntity.getAddress());
                    strIs23sc1604.setLe(writeEntity.getWriteLen());
                    strIs23sc1604.setZoneId(writeEntity.getZone());
                    strIs23sc1604.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT88SC153: {
                    StrAT88CXX strAT88CXX = new StrAT88CXX();
                    strAT88CXX.setAddr(writeEntity.getAddress());
                    strAT88CXX.setLe(writeEntity.getWriteLen());
                    strAT88CXX.setZone(writeEntity.getZone());
                    strAT88CXX.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case AT88SC1608: {
                    StrAT88CXX strAT88CXX = new StrAT88CXX();
                    strAT88CXX.setAddr(writeEntity.getAddress());
                    strAT88CXX.setLe(writeEntity.getWriteLen());
                    strAT88CXX.setZone(writeEntity.getZone());
                    strAT88CXX.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(strAT88CXX, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                case IS23SC1604: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(writeEntity.getAddress());
                    strIs23sc1604.setLe(writeEntity.getWriteLen());
                    strIs23sc1604.setZoneId(writeEntity.getZone());
                    strIs23sc1604.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(strIs23sc1604, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                // As in read, the SLE4428 zone value goes into the protect field.
                case SLE4428: {
                    StrSle4428 strSle4428 = new StrSle4428();
                    strSle4428.setAddr(writeEntity.getAddress());
                    strSle4428.setLe(writeEntity.getWriteLen());
                    strSle4428.setProtect(writeEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_write(strSle4428, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                // Unlike read, SLE4442 has no area-1 override here; address and length are passed
                // as the request gives them.
                case SLE4442: {
                    StrSle4442 strSle4442 = new StrSle4442();
                    strSle4442.setAddr(writeEntity.getAddress());
                    strSle4442.setLe(writeEntity.getWriteLen());
                    strSle4442.setArea(writeEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_write(strSle4442, writeEntity.getWriteData(), writeEntity.getWriteLen());
                    break;
                }
                default: {
                    // A type with no case yields -1 in this method, whereas a null request yields
                    // -2.
                    return -1;
                }
            }

            // Logs the raw driver code; the returned value keeps only success or failure.
            LogUtils.debug("write{}",ret);

            if (ret != 0)
                return -1;

            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Erases a range on the card. Only the three IS23SC1604-family types (AT88SC101, AT88SC102,
     * IS23SC1604) reach the driver. Every other listed type, and any type with no case, returns
     * -2. Success is 0; a nonzero driver code or a caught throwable gives -1.
     */
    @Override
    public int earse(EraseEntity earseEntity) {
        if (earseEntity == null)
            return -2;

        // Stays -1 only if a case reaches the driver and the driver returns that; every
        // unsupported case returns before this matters.
        int ret = -1;
        try {
            switch (earseEntity.getCardType()) {
                // AT24C models have no erase here and are refused with -2 without touching the
                // driver.
                case AT24C01: {
                    return -2;
                }
                case AT24C02: {
                    return -2;
                }
                case AT24C04: {
                    return -2;
                }
                case AT24C08: {
                    return -2;
                }
                case AT24C16: {
                    return -2;
                }
                case AT24C32: {
                    return -2;
                }
                case AT24C64: {
                    return -2;
                }
                // Erase passes only the struct (address, erase length, zone id, type code), with
                // no data buffer and no separate length argument.
                case AT88SC101: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(earseEntity.getAddress());
                    strIs23sc1604.setLe(earseEntity.getEraseLen());
                    strIs23sc1604.setZoneId(earseEntity.getZone());
                    strIs23sc1604.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604);
                    break;
                }
                case AT88SC102: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(earseEntity.getAddress());
                    strIs23sc1604.setLe(earseEntity.getEraseLen());
                    strIs23sc1604.setZoneId(earseEntity.getZone());
                    strIs23sc1604.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604);
                    break;
                }
                // The AT88SC and SLE types are refused with -2 like the AT24C ones, even though
                // the other operations support them.
                case AT88SC153: {
                    return -2;
                }
                case AT88SC1608: {
                    return -2;
                }
                case IS23SC1604: {
                    StrIs23sc1604 strIs23sc1604 = new StrIs23sc1604();
                    strIs23sc1604.setAddr(earseEntity.getAddress());
                    strIs23sc1604.setLe(earseEntity.getEraseLen());
                    strIs23sc1604.setZoneId(earseEntity.getZone());
                    strIs23sc1604.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(strIs23sc1604);
                    break;
                }
                case SLE4428: {
                    return -2;
                }
                case SLE4442: {
                    return -2;
                }
                default: {
                    // Here the default also gives -2, whereas verify, readEC, updateEC and write
                    // give -1 for a type with no case.
                    return -2;
                }
            }

            // Any nonzero driver result becomes -1.
            if (ret != 0)
                return -1;

            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Submits a password to the card. On success it returns whatever the driver stored in
     * retLen[0], not a fixed 0. A null request or an AT24C model gives -2; a type with no case, a
     * nonzero driver code or a caught throwable gives -1.
     */
    @Override
    public int verify(VerifyEntity verifyEntity) {
        if (verifyEntity == null)
            return -2;

        int ret = -1;
        try {
            // Java zero-fills new arrays, so if the driver returns 0 without writing element 0,
            // this method returns 0.
            int retLen[] = new int[1];
            switch (verifyEntity.getCardType()) {
                case AT24C01: {
                    return -2;
                }
                case AT24C02: {
                    return -2;
                }
                case AT24C04: {
                    return -2;
                }
                case AT24C08: {
                    return -2;
                }
                case AT24C16: {
                    return -2;
                }
                case AT24C32: {
                    return -2;
                }
                case AT24C64: {
                    return -2;
                }
                // The IS23SC1604-family cases send the password as key together with mode, zone
                // and the type code 0, 1 or 2.
                case AT88SC101: {
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    strIs23sc1604Verify.setKey(verifyEntity.getPwd());
                    strIs23sc1604Verify.setMode(verifyEntity.getMode());
                    strIs23sc1604Verify.setZone(verifyEntity.getZone());
                    strIs23sc1604Verify.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify, retLen);
                    break;
                }
                case AT88SC102: {
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    strIs23sc1604Verify.setKey(verifyEntity.getPwd());
                    strIs23sc1604Verify.setMode(verifyEntity.getMode());
                    strIs23sc1604Verify.setZone(verifyEntity.getZone());
                    strIs23sc1604Verify.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify, retLen);
                    break;
                }
                // For AT88SC153 and AT88SC1608 the zone is narrowed to a byte and sent as the
                // index, so only its low 8 bits survive; for example zone 300 becomes 44.
                case AT88SC153: {
                    StrAT88CXXVerify strAT88CXXVerify = new StrAT88CXXVerify();
                    strAT88CXXVerify.setType(1);
                    strAT88CXXVerify.setIndex((byte) verifyEntity.getZone());
                    strAT88CXXVerify.setMode(verifyEntity.getMode());
                    strAT88CXXVerify.setKey(verifyEntity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXVerify, retLen);
                    break;
                }
                case AT88SC1608: {
                    StrAT88CXXVerify strAT88CXXVerify = new StrAT88CXXVerify();
                    strAT88CXXVerify.setType(2);
                    strAT88CXXVerify.setIndex((byte) verifyEntity.getZone());
                    strAT88CXXVerify.setMode(verifyEntity.getMode());
                    strAT88CXXVerify.setKey(verifyEntity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(strAT88CXXVerify, retLen);
                    break;
                }
                case IS23SC1604: {
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    strIs23sc1604Verify.setKey(verifyEntity.getPwd());
                    strIs23sc1604Verify.setMode(verifyEntity.getMode());
                    strIs23sc1604Verify.setZone(verifyEntity.getZone());
                    strIs23sc1604Verify.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(strIs23sc1604Verify, retLen);
                    break;
                }
                case SLE4428: {
                    // The SLE routines take only the password and the out-array; mode and zone
                    // from the request are not sent.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_verify(verifyEntity.getPwd(), retLen);
                    break;
                }
                case SLE4442: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_verify(verifyEntity.getPwd(), retLen);
                    break;
                }
                default: {
                    // A type with no case gives -1, while the AT24C cases above give -2.
                    return -1;
                }
            }

            if (ret != 0)
                return -1;

            // Only reached when the driver returned 0; the out value is passed through to the
            // caller unchanged.
            return retLen[0];

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Queries a value from the card through the driver's readec routines and, on success, returns
     * the number the driver wrote to retLen[0]. No password is sent. A null request or an AT24C
     * model gives -2; a type with no case, a nonzero driver code or a caught throwable gives -1.
     */
    @Override
    public int readEC(ReadECEntity readECEntity) {
        if (readECEntity == null)
            return -2;

        int ret = -1;
        try {
            // Zero-initialised, so a successful call that leaves it untouched returns 0.
            int retLen[] = new int[1];
            switch (readECEntity.getCardType()) {
                case AT24C01: {
                    return -2;
                }
                case AT24C02: {
                    return -2;
                }
                case AT24C04: {
                    return -2;
                }
                case AT24C08: {
                    return -2;
                }
                case AT24C16: {
                    return -2;
                }
                case AT24C32: {
                    return -2;
                }
                case AT24C64: {
                    return -2;
                }
                // The IS23SC1604-family cases send type code, mode and zone only.
                case AT88SC101: {
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc.setType(0);
                    strIs23sc1604ReadRc.setMode(readECEntity.getMode());
                    strIs23sc1604ReadRc.setZone(readECEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, retLen);
                    break;
                }
                case AT88SC102: {
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc.setType(1);
                    strIs23sc1604ReadRc.setMode(readECEntity.getMode());
                    strIs23sc1604ReadRc.setZone(readECEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, retLen);
                    break;
                }
                case AT88SC153: {
                    StrAT88CXXReadEc strAT88CXXReadEc = new StrAT88CXXReadEc();
                    strAT88CXXReadEc.setType(1);
                    // The zone is cast to a byte for the AT88SCXX index, keeping its low 8 bits.
                    strAT88CXXReadEc.setIndex((byte) readECEntity.getZone());
                    strAT88CXXReadEc.setMode(readECEntity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEc, retLen);
                    break;
                }
                case AT88SC1608: {
                    StrAT88CXXReadEc strAT88CXXReadEc = new StrAT88CXXReadEc();
                    strAT88CXXReadEc.setType(2);
                    strAT88CXXReadEc.setIndex((byte) readECEntity.getZone());
                    strAT88CXXReadEc.setMode(readECEntity.getMode());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(strAT88CXXReadEc, retLen);
                    break;
                }
                case IS23SC1604: {
                    StrIs23sc1604ReadRc strIs23sc1604ReadRc = new StrIs23sc1604ReadRc();
                    strIs23sc1604ReadRc.setType(2);
                    strIs23sc1604ReadRc.setMode(readECEntity.getMode());
                    strIs23sc1604ReadRc.setZone(readECEntity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(strIs23sc1604ReadRc, retLen);
                    break;
                }
                case SLE4428: {
                    // The SLE4428 and SLE4442 calls take only the out-array; mode and zone from
                    // the request are not used.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_readec(retLen);
                    break;
                }
                case SLE4442: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_readec(retLen);
                    break;
                }
                default: {
                    return -1;
                }
            }

            if (ret != 0)
                return -1;

            // Only reached when the driver returned 0; the out value goes back to the caller
            // unchanged.
            return retLen[0];

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends a new password value to the card through the driver's updatesc routines, and returns 0
     * on success. A null request or an AT24C model gives -2; a type with no case, a nonzero driver
     * code or a caught throwable gives -1. There is no out-parameter, so unlike verify and readEC
     * the success value is always 0.
     */
    @Override
    public int updateEC(UpdateECEntity updateECEntity) {
        if (updateECEntity == null)
            return -2;

        int ret = -1;
        try {
            switch (updateECEntity.getCardType()) {
                case AT24C01: {
                    return -2;
                }
                case AT24C02: {
                    return -2;
                }
                case AT24C04: {
                    return -2;
                }
                case AT24C08: {
                    return -2;
                }
                case AT24C16: {
                    return -2;
                }
                case AT24C32: {
                    return -2;
                }
                case AT24C64: {
                    return -2;
                }
                // The IS23SC1604-family cases reuse the verify struct as the carrier, filled
                // exactly as verify fills it (key, mode, zone, type 0, 1 or 2).
                case AT88SC101: {
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    strIs23sc1604Verify.setKey(updateECEntity.getPwd());
                    strIs23sc1604Verify.setMode(updateECEntity.getMode());
                    strIs23sc1604Verify.setZone(updateECEntity.getZone());
                    strIs23sc1604Verify.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify);
                    break;
                }
                case AT88SC102: {
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    strIs23sc1604Verify.setKey(updateECEntity.getPwd());
                    strIs23sc1604Verify.setMode(updateECEntity.getMode());
                    strIs23sc1604Verify.setZone(updateECEntity.getZone());
                    strIs23sc1604Verify.setType(1);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify);
                    break;
                }
                case AT88SC153: {
                    // The AT88SC cases reuse StrAT88CXXVerify with type 1 or 2, and the zone is
                    // cast to a byte index as in verify.
                    StrAT88CXXVerify strAT88CXXVerify = new StrAT88CXXVerify();
                    strAT88CXXVerify.setType(1);
                    strAT88CXXVerify.setIndex((byte) updateECEntity.getZone());
                    strAT88CXXVerify.setMode(updateECEntity.getMode());
                    strAT88CXXVerify.setKey(updateECEntity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXVerify);
                    break;
                }
                case AT88SC1608: {
                    StrAT88CXXVerify strAT88CXXVerify = new StrAT88CXXVerify();
                    strAT88CXXVerify.setType(2);
                    strAT88CXXVerify.setIndex((byte) updateECEntity.getZone());
                    strAT88CXXVerify.setMode(updateECEntity.getMode());
                    strAT88CXXVerify.setKey(updateECEntity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(strAT88CXXVerify);
                    break;
                }
                case IS23SC1604: {
                    StrIs23sc1604Verify strIs23sc1604Verify = new StrIs23sc1604Verify();
                    strIs23sc1604Verify.setKey(updateECEntity.getPwd());
                    strIs23sc1604Verify.setMode(updateECEntity.getMode());
                    strIs23sc1604Verify.setZone(updateECEntity.getZone());
                    strIs23sc1604Verify.setType(2);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(strIs23sc1604Verify);
                    break;
                }
                case SLE4428: {
                    // SLE cards receive only the password; mode and zone are not sent.
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_updatesc(updateECEntity.getPwd());
                    break;
                }
                case SLE4442: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_updatesc(updateECEntity.getPwd());
                    break;
                }
                default: {
                    // A type with no case gives -1 here.
                    return -1;
                }
            }

            // Any nonzero driver result is reported as -1.
            if (ret != 0)
                return -1;

            return 0;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
