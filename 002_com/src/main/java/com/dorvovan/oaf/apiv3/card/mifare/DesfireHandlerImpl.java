/*
 * Wraps the static Ddi desfire functions behind the DesfireHandler interface. Each method makes
 * one Ddi call, except the three listener-driven authentications, which make two Ddi calls with a
 * listener step between them. Outputs come back through caller-allocated arrays, mostly
 * single-element ones. They are copied into entities, lists or trimmed byte arrays only when the
 * Ddi status is 0. Status-returning methods pass the Ddi code through convertResultCode, so
 * callers see 0, -1, -2 or -3. Exceptions, NoSuchMethodError and UnsatisfiedLinkError thrown
 * inside each try block are printed and replaced by -1, null or an empty result, and no method
 * checks the order of calls.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DesfireHandlerImpl implements DesfireHandler {

    private Context context;

    public DesfireHandlerImpl(Context context) {
        this.context = context;
    }

    /**
     * 将SDK返回码转化为上层可识别error代码
     */
    private int convertResultCode(int errorCode) {
        // Only three codes are translated: 0 stays 0, -2 becomes -3 and -6 becomes -2. Every other
        // value, for example -5 or a positive 1, falls to the default and becomes -1. That -1 is
        // also what the wrappers return when an exception is caught, so the returned code alone
        // does not separate an unmapped card error from a missing native method.
        switch (errorCode) {
            case 0:
                return 0;
            case -2:
                return -3;
            case -6:
                return -2;
            default:
                return -1;
        }
    }

    /**
     * Single-call authentication where keyNo and the key bytes go straight to Ddi. Returns the
     * converted status, or the initial -1 when the call throws.
     */
    @Override
    public int authenticate(byte keyNo, byte[] key) {
        int result = -1;
        // NoSuchMethodError and UnsatisfiedLinkError are caught alongside Exception. A Ddi
        // function that is absent at run time or whose native code cannot be linked therefore
        // gives -1 here instead of an Error reaching the caller. Every wrapper below uses the same
        // catch.
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_authenticate(keyNo, key));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same flow as authenticate(byte, byte[]) but through ddi_rf_desfire_authenticate_iso. Its
     * result goes through the same convertResultCode mapping.
     */
    @Override
    public int authenticateIso(byte keyNo, byte[] key) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_authenticate_iso(keyNo, key));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Direct AES authentication. The key length is not checked here, so whatever array the caller
     * supplies is passed to Ddi unchanged.
     */
    @Override
    public int authenticateAes(byte keyNo, byte[] key) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_authenticate_aes(keyNo, key));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends one key-settings byte through Ddi and returns the converted status.
     */
    @Override
    public int changeKeySettings(byte keySetting) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_change_key_settings(keySetting));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the key settings through two one-byte output arrays. Returns null rather than an
     * entity when Ddi reports a non-zero status or the call throws, so callers must null-check
     * before reading keySettings or maxKeyNum.
     */
    @Override
    public KeySettingsEntity getKeySettings() {
        KeySettingsEntity entity = null;
        try {
            byte[] keySetting = new byte[1];
            byte[] maxKeyNum = new byte[1];
            int result = Ddi.ddi_rf_desfire_get_key_settings(keySetting, maxKeyNum);
            // The raw Ddi status is compared with 0 directly instead of going through
            // convertResultCode, because only success decides whether the entity is built.
            if (result == 0) {
                entity = new KeySettingsEntity();
                entity.keySettings = keySetting[0];
                entity.maxKeyNum = maxKeyNum[0];
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Maps the enum to the byte code Ddi takes: TDES_192 gives 1, AES gives 2, and DES_TDES_128 or
     * any other constant gives 0. The switch runs before the try block, so a null keyType throws
     * NullPointerException to the caller instead of returning -1.
     */
    @Override
    public int changePiccMasterkey(KeyTypeEnum keyType, byte[] key, byte keyVersion) {
        byte byteKeyType = 0;
        switch (keyType) {
            case TDES_192:
                byteKeyType = 1;
                break;
            case AES:
                byteKeyType = 2;
                break;
            case DES_TDES_128:
            default:
                byteKeyType = 0;
                break;
        }
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_change_picc_masterkey(byteKeyType, key, keyVersion));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses the same key-type mapping as changePiccMasterkey, including the null behaviour of a
     * switch outside the try. keyNo, the old key, the new key and keyVersion are passed through
     * unchanged.
     */
    @Override
    public int changeAppKey(KeyTypeEnum keyType, byte keyNo, byte[] oldKey, byte[] newKey, byte keyVersion) {
        byte byteKeyType = 0;
        switch (keyType) {
            case TDES_192:
                byteKeyType = 1;
                break;
            case AES:
                byteKeyType = 2;
                break;
            case DES_TDES_128:
            default:
                byteKeyType = 0;
                break;
        }
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_change_app_key(byteKeyType, keyNo, oldKey, newKey, keyVersion));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the version byte that Ddi writes for keyNo. The initial -1 is kept when the status
     * is non-zero or the call throws.
     */
    @Override
    public byte getKeyVersion(byte keyNo) {
        byte keyVersion = -1;
        try {
            byte[] ver = new byte[1];
            int result = Ddi.ddi_rf_desfire_get_key_version(keyNo, ver);
            if (result == 0) {
                keyVersion = ver[0];
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return keyVersion;
    }

    /**
     * This switch has no default, so byteKeyType keeps its initial 0 for any constant other than
     * TDES_192 and AES. A null app or a null key type throws before the try block is reached.
     */
    @Override
    public int createApplication(ApplicationEntity app) {
        byte byteKeyType = 0;
        switch (app.getKeyType()) {
            case DES_TDES_128:
                byteKeyType = 0;
                break;
            case TDES_192:
                byteKeyType = 1;
                break;
            case AES:
                byteKeyType = 2;
                break;
        }
        int result = -1;
        try {
            // The DF name is copied into a zero-filled 16-byte buffer while its real length is
            // passed separately. For example, a 5-byte name sets bytes 0–4, leaves 5–15 zero and
            // sends length 5. A name longer than 16 bytes makes arraycopy throw, and a null name
            // throws NullPointerException; both are caught and give -1.
            byte[] dfName = new byte[16];
            System.arraycopy(app.getDfName(), 0, dfName, 0, app.getDfName().length);
            // The supFid and supIsoFid booleans are sent as byte 1 or 0. The AID, master key
            // setting, key count and ISO FID come straight from the entity.
            result = convertResultCode(Ddi.ddi_rf_desfire_create_application(app.getAid(), app.getMasterKeySetting(),
                    app.getNumberOfKey(), byteKeyType, (byte) (app.isSupFid() ? 1 : 0),
                    (byte) (app.isSupIsoFid() ? 1 : 0), app.getIsoFid(), (byte) app.getDfName().length,
                    dfName, (byte) 0));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the application with the given AID and returns the converted status. The aid array
     * is not length-checked here.
     */
    @Override
    public int deleteApplication(byte[] aid) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_delete_application(aid));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Starts from an empty list and returns it unchanged when Ddi fails or throws. An error and a
     * card with no applications therefore both produce an empty list.
     */
    @Override
    public List<byte[]> getAids() {
        List<byte[]> aids = new ArrayList<>();
        try {
            byte[] aidCnt = new byte[1];
            // The 84-byte buffer holds packed 3-byte AIDs, room for 28. Entry i covers bytes 3i to
            // 3i+2; for example the second AID (i=1) is bytes 3..5.
            byte[] aidList = new byte[84];
            int result = Ddi.ddi_rf_desfire_get_application_ids(aidCnt, aidList);
            if (result == 0) {
                // The count arrives as a signed byte, so a value above 127 reads as negative and
                // the loop adds nothing.
                int count = aidCnt[0];
                for (int i = 0; i < count; i++) {
                    aids.add(Arrays.copyOfRange(aidList, i * 3, i * 3 + 3));
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return aids;
    }

    /**
     * Parses Ddi's fixed-size DF-name records into DfNameEntity objects. Returns an empty list on
     * a non-zero status or an exception.
     */
    @Override
    public List<DfNameEntity> getDfNames() {
        List<DfNameEntity> dfNames = new ArrayList<>();
        try {
            byte[] listCnt = new byte[1];
            // 672 bytes is 28 fixed records of 24 bytes each. Record i starts at byte 24i; for
            // example i=2 covers bytes 48..71 of the buffer.
            byte[] list = new byte[672];
            int result = Ddi.ddi_rf_desfire_get_dfnames(listCnt, list);
            if (result == 0) {
                int count = listCnt[0];
                for (int i = 0; i < count; i++) {
                    DfNameEntity entity = new DfNameEntity();
                    byte[] oneArray = Arrays.copyOfRange(list, i * 24, i * 24 + 24);
                    // Inside one record, bytes 0–2 are the AID, 3–4 the ISO FID, byte 5 the name
                    // length and bytes 6–21 a 16-byte name field. Bytes 22–23 are not read.
                    entity.aid = Arrays.copyOfRange(oneArray, 0, 3);
                    entity.isoFid = Arrays.copyOfRange(oneArray, 3, 5);
                    int dfNameLen = oneArray[5];
                    byte[] dfName = Arrays.copyOfRange(oneArray, 6, 22);
                    // Only the first dfNameLen bytes of the 16-byte field are kept, so a length of
                    // 7 yields a 7-byte name. A negative length throws; the exception is caught
                    // and the list keeps only the records added before it.
                    entity.dfName = Arrays.copyOfRange(dfName, 0, dfNameLen);
                    dfNames.add(entity);
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return dfNames;
    }

    /**
     * Passes the AID to Ddi as given and returns the converted status of the selection.
     */
    @Override
    public int selectApplication(byte[] aid) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_select_application(aid));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Formats the card through a single Ddi call with no arguments and returns the converted
     * status.
     */
    @Override
    public int formatPicc() {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_format_picc());
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * One Ddi call fills eighteen output arrays at once. The VersionEntity is built only on status
     * 0; otherwise the method returns null, including when the call throws.
     */
    @Override
    public VersionEntity getVersion() {
        VersionEntity versionEntity = null;
        try {
            byte[] vendorId = new byte[1];
            byte[] hwType = new byte[1];
            byte[] hwSubType = new byte[1];
            byte[] hwMajorVersion = new byte[1];
            byte[] hwMinorVersion = new byte[1];
            byte[] hwStorageSize = new byte[1];
            byte[] hwCommProtocol = new byte[1];
            byte[] swVendorId = new byte[1];
            byte[] swType = new byte[1];
            byte[] swSubType = new byte[1];
            byte[] swMajorVersion = new byte[1];
            byte[] swMinorVersion = new byte[1];
            byte[] swStorageSize = new byte[1];
            byte[] swCommProtocol = new byte[1];
            // Only uid (7 bytes) and batchNo (5 bytes) are multi-byte; all other outputs are
            // single bytes read from index 0.
            byte[] uid = new byte[7];
            byte[] batchNo = new byte[5];
            byte[] weekOfProduction = new byte[1];
            byte[] yearOfProduction = new byte[1];
            int result = Ddi.ddi_rf_desfire_get_version(vendorId, hwType, hwSubType, hwMajorVersion, hwMinorVersion,
                    hwStorageSize, hwCommProtocol, swVendorId, swType, swSubType, swMajorVersion, swMinorVersion,
                    swStorageSize, swCommProtocol, uid, batchNo, weekOfProduction, yearOfProduction);
            if (result == 0) {
                versionEntity = new VersionEntity();
                versionEntity.hwVendorId = vendorId[0];
                versionEntity.hwType = hwType[0];
                versionEntity.hwSubType = hwSubType[0];
                versionEntity.hwMajorVer = hwMajorVersion[0];
                versionEntity.hwMinorVer = hwMinorVersion[0];
                versionEntity.hwSize = hwStorageSize[0];
                versionEntity.hwProtocol = hwCommProtocol[0];
                versionEntity.swVendorId = swVendorId[0];
                versionEntity.swType = swType[0];
                versionEntity.swSubType = swSubType[0];
                versionEntity.swMajorVer = swMajorVersion[0];
                versionEntity.swMinorVer = swMinorVersion[0];
                versionEntity.swSize = swStorageSize[0];
                versionEntity.swProtocol = swCommProtocol[0];
                // uid and batchNo are stored as the very arrays Ddi filled, not copied. Each call
                // allocates fresh arrays, so entities from separate calls never share them.
                versionEntity.uid = uid;
                versionEntity.batchNo = batchNo;
                versionEntity.weekOfProduction = weekOfProduction[0];
                versionEntity.yearOfProduction = yearOfProduction[0];
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return versionEntity;
    }

    /**
     * Free memory comes back through a one-element int array. -1 is returned when the status is
     * non-zero or the call throws.
     */
    @Override
    public int getFreeMemory() {
        int freeMemory = -1;
        try {
            int[] memory = new int[1];
            int result = Ddi.ddi_rf_desfire_free_memory(memory);
            if (result == 0) {
                freeMemory = memory[0];
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return freeMemory;
    }

    /**
     * The data length is narrowed to a byte before being passed, so only its low eight bits reach
     * Ddi. A null data array throws inside the try and gives -1.
     */
    @Override
    public int setConfiguration(byte option, byte[] data) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_set_configuration(option, (byte)(data.length), data));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the whole 7-byte buffer on status 0 and null otherwise. The buffer is never trimmed,
     * so a shorter UID would keep trailing zero bytes.
     */
    @Override
    public byte[] getCardUid() {
        byte[] uid = null;
        try {
            byte[] buffer = new byte[7];
            int result = Ddi.ddi_rf_desfire_get_card_uid(buffer);
            if (result == 0) {
                uid = buffer;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return uid;
    }

    /**
     * Each one-byte FID from the 32-byte buffer is wrapped in its own one-element array, so entry
     * i holds list[i]. For example, a count of 3 gives three arrays holding list[0], list[1] and
     * list[2].
     */
    @Override
    public List<byte[]> getFids() {
        List<byte[]> fids = new ArrayList<>();
        try {
            byte[] listCnt = new byte[1];
            byte[] list = new byte[32];
            int result = Ddi.ddi_rf_desfire_get_fid(listCnt, list);
            if (result == 0) {
                int count = listCnt[0];
                for (int i = 0; i < count; i++) {
                    byte[] fid = new byte[1];
                    fid[0] = list[i];
                    fids.add(fid);
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return fids;
    }

    /**
     * Fills a 64-byte buffer and splits it into 2-byte entries; entry i spans bytes 2i and 2i+1.
     * For example, i=3 gives bytes 6 and 7. Returns an empty list on failure.
     */
    @Override
    public List<byte[]> getIsoFids() {
        List<byte[]> isoFids = new ArrayList<>();
        try {
            byte[] listCnt = new byte[1];
            byte[] list = new byte[64];
            int result = Ddi.ddi_rf_desfire_get_fid(listCnt, list);
            if (result == 0) {
                int count = listCnt[0];
                for (int i = 0; i < count; i++) {
                    byte[] isoFid = Arrays.copyOfRange(list, i * 2, i * 2 + 2);
                    isoFids.add(isoFid);
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return isoFids;
    }

    /**
     * One Ddi call fills the settings for every file kind, and the entity copies all of them
     * whatever fileType says. Fields that do not apply to the file's type hold whatever Ddi wrote,
     * or 0 from the freshly allocated arrays. Returns null when the status is non-zero or the call
     * throws.
     */
    @Override
    public FileSettingsEntity getFileSettings(byte fileNo) {
        FileSettingsEntity fileSettingsEntity = null;
        try {
            byte[] fileType = new byte[1];
            byte[] communicationSettings = new byte[1];
            byte[] readAccessRightsKeyNumber = new byte[1];
            byte[] writeAccessRightsKeyNumber = new byte[1];
            byte[] readAndWriteAccessRightsKeyNumber = new byte[1];
            byte[] changeAccessRightsKeyNumber = new byte[1];
            int[] fileSize = new int[1];
            int[] lowerLimit = new int[1];
            int[] upperLimit = new int[1];
            int[] limitedCreditValue = new int[1];
            byte[] limitedCreditEnabled = new byte[1];
            int[] recordSize = new int[1];
            int[] maxNumberOfRecords = new int[1];
            int[] currentNumberOfRecords = new int[1];
            int result = Ddi.ddi_rf_desfire_get_filesetting(fileNo, fileType, communicationSettings,
                    readAccessRightsKeyNumber, writeAccessRightsKeyNumber, readAndWriteAccessRightsKeyNumber,
                    changeAccessRightsKeyNumber, fileSize, lowerLimit, upperLimit, limitedCreditValue,
                    limitedCreditEnabled, recordSize, maxNumberOfRecords, currentNumberOfRecords);
            if (result == 0) {
                fileSettingsEntity = new FileSettingsEntity();
                fileSettingsEntity.fileType = fileType[0];
                fileSettingsEntity.commSettings = communicationSettings[0];
                fileSettingsEntity.readAccessRightKeyNum = readAccessRightsKeyNumber[0];
                fileSettingsEntity.writeAccessRightKeyNum = writeAccessRightsKeyNumber[0];
                fileSettingsEntity.readAndWriteAccessRightKeyNum = readAndWriteAccessRightsKeyNumber[0];
                fileSettingsEntity.changeAccessRightKeyNum = changeAccessRightsKeyNumber[0];
                // data file
                fileSettingsEntity.fileSize = fileSize[0];
                // value file
                fileSettingsEntity.lowerLimit = lowerLimit[0];
                fileSettingsEntity.upperLimit = upperLimit[0];
                fileSettingsEntity.limitedCreditValue = limitedCreditValue[0];
                // Only an exact 1 counts as enabled; 0 or any other byte gives false.
                fileSettingsEntity.limitedCreditEnabled = (limitedCreditEnabled[0] == 1);
                // record file
                fileSettingsEntity.recordSize = recordSize[0];
                fileSettingsEntity.maxNumberOfRecords = maxNumberOfRecords[0];
                fileSettingsEntity.currentNumberOfRecords = currentNumberOfRecords[0];
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return fileSettingsEntity;
    }

    /**
     * Passes the file number, the communication setting and the four access-right key numbers
     * unchanged, and returns the converted status.
     */
    @Override
    public int changeFileSettings(byte fileNo, byte commSetting, byte readAccessRightKeyNo, byte writeAccessRightsKeyNo,
                                  byte readAndWriteAccessRightKeyNo, byte changeAccessRightKeyNo) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_change_filesettings(fileNo, commSetting, readAccessRightKeyNo,
                    writeAccessRightsKeyNo, readAndWriteAccessRightKeyNo, changeAccessRightKeyNo));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The isoFidEnable flag becomes byte 1 or 0, and every other setting comes straight from the
     * entity getters. A null entity throws inside the try and yields -1.
     */
    @Override
    public int createStdDataFile(byte fileNo, DataFileEntity dataFileEntity) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_create_std_datafile(fileNo,
                    (byte) (dataFileEntity.isIsoFidEnable() ? 1 : 0), dataFileEntity.getIsoFid(),
                    dataFileEntity.getCommSettings(), dataFileEntity.getReadAccessRightKeyNum(),
                    dataFileEntity.getWriteAccessRightKeyNum(), dataFileEntity.getReadAndWriteAccessRightKeyNum(),
                    dataFileEntity.getChangeAccessRightKeyNum(), dataFileEntity.getFileSize()));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes exactly the same arguments as createStdDataFile; only the Ddi function called differs.
     */
    @Override
    public int createBackupDatafile(byte fileNo, DataFileEntity dataFileEntity) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_create_backup_datafile(fileNo,
                    (byte) (dataFileEntity.isIsoFidEnable() ? 1 : 0), dataFileEntity.getIsoFid(),
                    dataFileEntity.getCommSettings(), dataFileEntity.getReadAccessRightKeyNum(),
                    dataFileEntity.getWriteAccessRightKeyNum(), dataFileEntity.getReadAndWriteAccessRightKeyNum(),
                    dataFileEntity.getChangeAccessRightKeyNum(), dataFileEntity.getFileSize()));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Value files take no ISO FID. The lower limit, upper limit, initial value and limited-credit
     * flag (sent as 1 or 0) come from the entity.
     */
    @Override
    public int createValueFile(byte fileNo, ValueFileEntity valueFileEntity) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_create_valuefile(fileNo, valueFileEntity.getCommSettings(),
                    valueFileEntity.getReadAccessRightKeyNum(), valueFileEntity.getWriteAccessRightKeyNum(),
                    valueFileEntity.getReadAndWriteAccessRightKeyNum(), valueFileEntity.getChangeAccessRightKeyNum(),
                    valueFileEntity.getLowerLimit(), valueFileEntity.getUpperLimit(), valueFileEntity.getInitValue(),
                    (byte) (valueFileEntity.isLimitedCreditEnabled() ? 1 : 0)));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes the record size, maximum record count and random-write option from the entity. The
     * allowed-random-write flag is passed as an int 1 or 0 rather than a byte cast.
     */
    @Override
    public int createLinearRecordFile(byte fileNo, RecordFileEntity recordFileEntity) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_create_linear_recordfile(fileNo,
                    (byte) (recordFileEntity.isIsoFidEnable() ? 1 : 0), recordFileEntity.getIsoFid(),
                    recordFileEntity.getCommSettings(), recordFileEntity.getReadAccessRightKeyNum(),
                    recordFileEntity.getWriteAccessRightKeyNum(), recordFileEntity.getReadAndWriteAccessRightKeyNum(),
                    recordFileEntity.getChangeAccessRightKeyNum(), recordFileEntity.getRecordSize(),
                    recordFileEntity.getMaxNumberOfRecords(), recordFileEntity.getSpecifiesRandomWriteAccessOption(),
                    recordFileEntity.isAllowedRandomWriteAccess() ? 1 : 0));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes the same arguments as createLinearRecordFile, so both record-file kinds are
     * configured identically apart from the Ddi function.
     */
    @Override
    public int createCyclicRecordFile(byte fileNo, RecordFileEntity recordFileEntity) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_create_cyclic_recordfile(fileNo,
                    (byte) (recordFileEntity.isIsoFidEnable() ? 1 : 0), recordFileEntity.getIsoFid(),
                    recordFileEntity.getCommSettings(), recordFileEntity.getReadAccessRightKeyNum(),
                    recordFileEntity.getWriteAccessRightKeyNum(), recordFileEntity.getReadAndWriteAccessRightKeyNum(),
                    recordFileEntity.getChangeAccessRightKeyNum(), recordFileEntity.getRecordSize(),
                    recordFileEntity.getMaxNumberOfRecords(), recordFileEntity.getSpecifiesRandomWriteAccessOption(),
                    recordFileEntity.isAllowedRandomWriteAccess() ? 1 : 0));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Deletes the given file number and returns the converted status.
     */
    @Override
    public int deleteFile(byte fileNo) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_delete_file(fileNo));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty array, never null, on failure or exception. The output buffer is sized to
     * the requested length and the result is trimmed to the count Ddi reports. For example, length
     * 32 with dataLen 20 gives a 20-byte array. A negative length throws
     * NegativeArraySizeException, which is caught and also gives the empty array.
     */
    @Override
    public byte[] readData(byte fileNo, byte commMode, int offset, int length) {
        byte[] data = new byte[0];
        try {
            int[] dataLen = new int[1];
            byte[] dataOut = new byte[length];
            int result = Ddi.ddi_rf_desfire_read_data(fileNo, commMode, offset, length, dataLen, dataOut);
            if (result == 0) {
                data = Arrays.copyOfRange(dataOut, 0, dataLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * The length sent is always data.length; offset and fileFunctionType pass through unchanged. A
     * null data array throws inside the try and returns -1.
     */
    @Override
    public int writeData(byte fileNo, byte fileFunctionType, int offset, byte[] data) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_write_data(fileNo, fileFunctionType, offset,
                    data.length, data));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the status-returning wrappers, this returns the value Ddi reports for the file. -1 is
     * returned when the status is non-zero or the call throws.
     */
    @Override
    public int getValue(byte fileNo, byte commMode) {
        int value = -1;
        try {
            int[] valueData = new int[1];
            int result = Ddi.ddi_rf_desfire_get_value(fileNo, commMode, valueData);
            if (result == 0)
                value = valueData[0];
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Credit, debit and limited credit each pass fileNo, commMode and the amount unchanged to
     * their own Ddi function and return the converted status.
     */
    @Override
    public int credit(byte fileNo, byte commMode, int value) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_credit(fileNo, commMode, value));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same argument handling and result conversion as credit, through the debit function.
     */
    @Override
    public int debit(byte fileNo, byte commMode, int value) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_debit(fileNo, commMode, value));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same argument handling and result conversion as credit, through the limited-credit function.
     */
    @Override
    public int limitedCredit(byte fileNo, byte commMode, int value) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_limited_credit(fileNo, commMode, value));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * lenTobeWritten is passed separately from dataToBeWritten, so the array's own length is
     * neither used nor compared with it here.
     */
    @Override
    public int writeRecord(byte fileNo, byte commMode, int offset, int lenTobeWritten, byte[] dataToBeWritten) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_write_record(fileNo, commMode, offset, lenTobeWritten,
                    dataToBeWritten));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads records into a buffer sized recordCount * length; for example, 4 records of 16 bytes
     * gives 64 bytes. When either value is 0, a 4096-byte buffer is used instead. The result is
     * trimmed to the length Ddi reports in recordsLen, and an empty array is returned on failure.
     */
    @Override
    public byte[] readRecords(byte fileNo, byte commMode, int offset, int recordCount, int length) {
        byte[] records = new byte[0];
        try {
            int maxLength = 4096;
            int[] recordsLen = new int[1];
            byte[] recordsBuffer = new byte[length == 0 || recordCount == 0 ? maxLength : recordCount * length];
            int result = Ddi.ddi_rf_desfire_read_records(fileNo, commMode, offset, recordCount, length, recordsLen, recordsBuffer);
            if (result == 0) {
                records = Arrays.copyOfRange(recordsBuffer, 0, recordsLen[0]);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return records;
    }

    /**
     * Clears the given record file through Ddi and returns the converted status.
     */
    @Override
    public int clearRecordFile(byte fileNo) {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_clear_recordfile(fileNo));
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single Ddi call with no arguments; the result goes through convertResultCode like the other
     * wrappers.
     */
    @Override
    public int commitTransaction() {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_commit_transaction());
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Single Ddi call with no arguments; its status is converted the same way as
     * commitTransaction's.
     */
    @Override
    public int abortTransaction() {
        int result = -1;
        try {
            result = convertResultCode(Ddi.ddi_rf_desfire_abort_transaction());
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Two-round authentication shared between Ddi and the listener. Ddi first writes rndB, the
     * listener turns it into rndAB, and Ddi exchanges rndAB and writes rndABOut. The listener then
     * checks that reply, and its return code, converted, becomes the result. A null listener
     * returns -1 before any Ddi call.
     */
    @Override
    public int authenticate(byte keyNo, DesfireAuthenticationListener listener) {
        // This selector is the first argument of both Ddi calls. The ISO and AES listener variants
        // differ from this method only in this value (26 and 0xAA) and in their log messages.
        byte apiVersion = 10;
        // The lengths are arrays so Ddi can write them back, and only index 0 is ever read. rndB
        // and rndABOut are limited to the 128 bytes allocated here.
        int[] rndBLen = new int[10];
        byte[] rndB = new byte[128];
        int[] rndABLen = new int[10];
        int[] rndABOutLen = new int[10];
        byte[] rndABOut = new byte[128];
        int result = -1;
        if (listener == null) {
            return result;
        }
        try {
            result = Ddi.ddi_rf_desfire_authenticate_rndB(apiVersion, keyNo, rndB, rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndB result = {}", result);
            // A failure in the first round returns the converted Ddi code without involving the
            // listener.
            if (result != 0) {
                return convertResultCode(result);
            }
            // The listener's output becomes the input of the second Ddi call. A null return stops
            // the exchange with -1, and Ddi is not called again.
            byte[] rndAB = listener.authenticateRndB(rndB, rndBLen[0]);
            if (rndAB == null) {
                return -1;
            }
            // The length sent in the second round is taken from the listener's array, not from
            // rndBLen.
            rndABLen[0] = rndAB.length;
            result = Ddi.ddi_rf_desfire_authenticate_rndAB(apiVersion, keyNo, rndAB, rndABLen[0], rndABOut, rndABOutLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_rndAB result = {}", result);
            if (result != 0) {
                return convertResultCode(result);
            }
            // From here the result is the listener's verdict, not a Ddi status, yet it is mapped
            // through the same convertResultCode table.
            result = listener.authenticateRndAB(rndABOut, rndABOutLen[0]);
            LogUtils.debug("authenticateRndAB result = {}", result);
            result = convertResultCode(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            // Exceptions thrown by the listener are caught here too, because both listener calls
            // sit inside this try block; they also give -1.
            return -1;
        }
        return result;
    }

    /**
     * Runs the same two-round exchange as the listener-based authenticate, with 26 as the selector
     * passed to both Ddi calls. It adds extra debug logging after the listener's first step.
     */
    @Override
    public int authenticateIso(byte keyNo, DesfireAuthenticationListener listener) {
        byte apiVersion = 26;
        int[] rndBLen = new int[10];
        byte[] rndB = new byte[128];
        int[] rndABLen = new int[10];
        int[] rndABOutLen = new int[10];
        byte[] rndABOut = new byte[128];
        int result = -1;
        if (listener == null) {
            return result;
        }
        try {
            result = Ddi.ddi_rf_desfire_authenticate_rndB(apiVersion, keyNo, rndB, rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndB result = {}", result);
            // A non-zero first-round status returns its converted code before the listener is
            // consulted.
            if (result != 0) {
                return convertResultCode(result);
            }
            byte[] rndAB = listener.authenticateRndB(rndB, rndBLen[0]);
            LogUtils.debug("authenticateRndB result = {}", result);
            LogUtils.debug("authenticateRndB rndABLen = {}", rndABLen);
            if (rndAB == null) {
                return -1;
            }
            // As in the other listener variants, the second-round length comes from the array the
            // listener returned.
            rndABLen[0] = rndAB.length;
            result = Ddi.ddi_rf_desfire_authenticate_rndAB(apiVersion, keyNo, rndAB, rndABLen[0], rndABOut, rndABOutLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_iso_rndAB result = {}", result);
            if (result != 0) {
                return convertResultCode(result);
            }
            result = listener.authenticateRndAB(rndABOut, rndABOutLen[0]);
            LogUtils.debug("authenticateRndAB result = {}", result);
            result = convertResultCode(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }

    /**
     * Runs the same listener-driven exchange with 0xAA, cast to byte, as the selector for both Ddi
     * calls. The null-listener, null-rndAB and exception outcomes all return -1.
     */
    @Override
    public int authenticateAes(byte keyNo, DesfireAuthenticationListener listener) {
        byte apiVersion = (byte) 0xAA;
        int[] rndBLen = new int[10];
        byte[] rndB = new byte[128];
        int[] rndABLen = new int[10];
        int[] rndABOutLen = new int[10];
        byte[] rndABOut = new byte[128];
        int result = -1;
        if (listener == null) {
            return result;
        }
        try {
            result = Ddi.ddi_rf_desfire_authenticate_rndB(apiVersion, keyNo, rndB, rndBLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndB result = {}", result);
            if (result != 0) {
                return convertResultCode(result);
            }
            byte[] rndAB = listener.authenticateRndB(rndB, rndBLen[0]);
            LogUtils.debug("authenticateRndB result = {}", result);
            if (rndAB == null) {
                return -1;
            }
            rndABLen[0] = rndAB.length;
            result = Ddi.ddi_rf_desfire_authenticate_rndAB(apiVersion, keyNo, rndAB, rndABLen[0], rndABOut, rndABOutLen);
            LogUtils.debug("ddi_rf_desfire_authenticate_aes_rndAB result = {}", result);
            if (result != 0) {
                return convertResultCode(result);
            }
            // The final status again comes from the listener, converted with the same table used
            // for Ddi codes.
            result = listener.authenticateRndAB(rndABOut, rndABOutLen[0]);
            LogUtils.debug("authenticateRndAB result = {}", result);
            result = convertResultCode(result);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return result;
    }

}
