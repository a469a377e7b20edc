/*
 * Runs an EMV card transaction through the native EmvCore kernel and translates between the
 * kernel's callbacks and an app-facing OnEmvProcessListener2. Kernel setup, the first processing
 * stage and the post-online second stage run as Runnables on one HandlerThread, so they execute in
 * posting order, while parameter setters, getters and the user's answers call the kernel directly
 * on the caller's thread. While emvProcessFlow1 runs, the kernel calls coreListener, which wraps
 * each request in an EventData and routes it through dispatchEvent to the listener, or answers the
 * kernel itself once the transaction is cancelled. The listener replies through the
 * onSet...Response methods; a -8019 result leads to onOnlineProc, after which
 * onSetOnlineProcResponse runs the second stage. Per-transaction fields such as cancelled,
 * contactless and the saved amount are reset by each emvProcess and steer card power, CVM
 * shortcuts and card-data extraction.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.DynamicReaderLimitForExpressPay;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.cpu.CardSlotManager;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.CardDataParser;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * EMV内核处理类实现
 */
class EmvHandler2Impl implements EmvHandler2 {

    private final String serviceTag = "EmvService";
    /**
     * Handler on the EmvThread2 looper. Posted tasks run one after another on that single thread,
     * so any task posted while emvProcess's task is still inside emvProcessFlow1 waits until that
     * task returns.
     */
    private final Handler workHandler;

    /**
     * The kernel instance from EmvCore.getInstance(); every method of this class works on this one
     * object and on the state it holds.
     */
    private EmvCore emvCore;

    /**
     * Resolves the kernel's parameter directory from appId and hands it to setAppId on the worker
     * thread. An appId that contains File.separator is used as the whole path; any other appId is
     * placed under the app's files directory.
     */
    EmvHandler2Impl(final Context context, final String appId) {
        this();
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        // This task is queued after the init task posted by the private constructor, so
        // emvCore.init() has always run before setAppId.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String emvParamPath;
                if (TextUtils.isEmpty(appId)) {
                    emvParamPath = context.getFilesDir().getAbsolutePath() + File.separator + "emv" + File.separator + "common" + File.separator;
                    emvCore.setAppId(emvParamPath);
                    LogUtils.debug("emv param path {}", emvParamPath);
                } else if (appId.contains(File.separator)) {
                    emvParamPath = appId;
                    emvCore.setAppId(emvParamPath);
                    LogUtils.debug("emv param path {}", emvParamPath);
                } else {
                    // Example: appId "demo" gives "<filesDir>/emv/demo/", and the next line
                    // appends "EmvCore/" to make "<filesDir>/emv/demo/EmvCore/".
                    emvParamPath = context.getFilesDir().getAbsolutePath() + File.separator + "emv" + File.separator + appId + File.separator;
                    emvParamPath += ("EmvCore" + File.separator);
                    LogUtils.debug("emv param path start {}", emvParamPath);
                    emvCore.setAppId(emvParamPath);
                    LogUtils.debug("emv param path end {}", emvParamPath);
                }
            }
        });
    }

    /**
     * Starts the worker thread and queues kernel initialisation as its first task; the public
     * constructor adds its tasks only after this has run.
     */
    private EmvHandler2Impl() {
        emvCore = EmvCore.getInstance();
        HandlerThread handlerThread = new HandlerThread("EmvThread2", -10);
        handlerThread.start();
        // HandlerThread.getLooper waits until the started thread has created its looper, so the
        // Handler is bound to a live looper once this line completes.
        workHandler = new Handler(handlerThread.getLooper());
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("====EmvHandler2Impl start====");
                emvCore.init();
                LogUtils.debug("====EmvHandler2Impl end ====");
            }
        });
    }

    @Override
    public int emvProcess(final EmvTransConfigurationEntity emvTransConfigurationEntity, final OnEmvProcessListener2 onEmvProcessListener2) {
        // Starts one transaction asynchronously: returns -2 at once for a null argument, or 0 once
        // the work is posted; every later result, including failure to power the card, reaches the
        // caller only through the listener.
        LogUtils.info("call emvProcess");

        if (onEmvProcessListener2 == null || emvTransConfigurationEntity == null) {
            return -2;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Per-transaction state is reset here on the worker thread, so an emvProcessCancel
                // from an earlier transaction is cleared and the UnionPay limit returns to twelve
                // zeros before buildTransData may overwrite it.
                processListener = onEmvProcessListener2;
                cancelled = false;
                unionPayQpsSupported = false;
                unionPayQpsLimit = "000000000000";
                transAmount = null;
                LogUtils.info("before initEmvConfiguration");
                if (emvCore != null) {
                    emvCore.initEmvConfiguration();
                }
                LogUtils.info("after initEmvConfiguration");

                // contactless must be set before powerOnCard, which reads it to choose between the
                // RF slot and the contact slot; isContactless keeps this value for mapResultCode
                // below.
                contactless = emvTransConfigurationEntity.getEmvEntryModeEnum() == EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS;
                boolean isContactless = contactless;
                //set failed response when power on card fail
                LogUtils.info("before powerOn");
                // A card that cannot be powered or activated ends the transaction immediately with
                // PROCESS_FINISH and code -8014, without calling the kernel.
                if (!powerOnCard()) {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = -8014;
                    eventData.processResult = null;
                    dispatchEvent(eventData, processListener);
                    return;
                }
                LogUtils.info("after powerOn");

                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(emvTransConfigurationEntity.getEmvEntryModeEnum())) {
                    // For contact cards the Ddi timeout is raised to 120 000 ms for the duration
                    // of the first stage and set to 30 000 ms when it returns.
                    Ddi.ddi_sys_set_timeout(120 * 1000);
                }
                LogUtils.info("emvProcessFlow1 start");
                // emvProcessFlow1 does not return until the first stage is over, and all
                // coreListener callbacks of the transaction happen during it; its raw result is
                // mapped below.
                int ret = emvCore.emvProcessFlow1(buildTransData(emvTransConfigurationEntity), coreListener);
                if (EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(emvTransConfigurationEntity.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(30 * 1000);
                }
                // The third argument is isContactless, so for native codes 201, 211 or 301 a
                // contactless transaction maps to -8002 while a contact one maps to -8007, since
                // the second argument is false here.
                ret = mapResultCode(ret, false, isContactless);
                // -8019 comes only from native 203 or 303; the transaction then waits for
                // onSetOnlineProcResponse instead of finishing, and the card stays powered.
                if (ret == -8019) {
                    //Requesting a second authorization
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.REQUEST_ONLINE;
                    dispatchEvent(eventData, processListener);
                } else {
                    //Called onFinish, the transaction end
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.PROCESS_FINISH;
                    eventData.resultCode = ret;
                    eventData.processResult = null;
                    dispatchEvent(eventData, processListener);
                }
            }
        });
        // Returns before the card is touched; 0 means only that the task was queued.
        return 0;
    }

    /**
     * 事务取消(同步)
     * 之后的事件回调改为以取消结果回调onFinish
     */
    @Override
    public void emvProcessCancel() {
        // These kernel responses are called on the caller's thread, not posted, because a posted
        // task would wait behind the emvProcess task that is still running the kernel.
        LogUtils.info("call emvProcessCancel");
        // Each coreListener callback checks this flag and answers the kernel with a refusal, and
        // dispatchEvent turns any later event into onFinish(-8020).
        cancelled = true;

        /*
        释放内核可能正在等待的回调.
         */
        emvCore.onSetRequestAmountResponse(null);
        emvCore.onSetConfirmEcSwitchResponse(false);
        emvCore.onSetSelAppResponse(-1);
        emvCore.onSetConfirmCardNoResponse(false);
        emvCore.onSetPinInputResponse(false, false);
        emvCore.onSetCertVerifyResponse(false);
        emvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * EMV process abort (synchronous)
     * The listener is dropped, so no further callbacks are delivered.
     */
    @Override
    public void emvProcessAbort() {
        LogUtils.info("call emvProcessCancel");
        cancelled = true;

        // With the listener cleared, dispatchEvent returns early, so the listener receives nothing
        // for the rest of this transaction, not even onFinish.
        processListener = null;

        /*
        Release any callback the kernel may be waiting on.
         */
        emvCore.onSetRequestAmountResponse(null);
        emvCore.onSetConfirmEcSwitchResponse(false);
        emvCore.onSetSelAppResponse(-1);
        emvCore.onSetConfirmCardNoResponse(false);
        emvCore.onSetPinInputResponse(false, false);
        // Also feeds the second stage with flag 0 and no response data, the same flag
        // onSetOnlineProcResponse sends for a non-zero authRespCode, so a kernel waiting for the
        // online result is released too.
        emvCore.emvProcessFlow2((byte) 0x00, null, null, null);
        emvCore.onSetCertVerifyResponse(false);
        emvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * 初始化终端配置(同步)
     * @param termConfigData 配置信息
     * @return 0 成功, -2 参数错误
     */
    @Override
    public int initTermConfig(byte[] termConfigData) {
        // Passes the raw bytes and their full length to the kernel; the kernel's own return value
        // is discarded, so any non-null array yields 0.
        LogUtils.info("call initTermConfig");
        if (termConfigData == null) {
            return -2;
        }

        emvCore.setTerminalAttribute(termConfigData, termConfigData.length);
        return 0;
    }

    /**
     * 设置多AID参数(同步)
     * 依据送入的list参数，设置对应的AID参数.
     * @param aidList AID参数列表,
     *                如果是{@link AidEntity},则将直接解析内部属性存储
     * @param <T>     参数类型，可传入如下参数类型：
     *                byte[]
     *                AidEntity
     *                String
     * @return 0 成功, -1 失败, -2 参数错误
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aidList) {
        // Each element is converted to TLV bytes and loaded in list order; processing stops at the
        // first unsupported type (-2) or kernel rejection (-1), and elements loaded before it stay
        // in the kernel.
        LogUtils.info("call setAidParaList");
        if (aidList == null || aidList.size() == 0) {
            return -2;
        }

        byte[] tlvData;
        for (T t : aidList) {
            if (t instanceof byte[]) {
                tlvData = (byte[]) t;
            } else if (t instanceof AidEntity) {
                tlvData = ByteUtils.hexString2ByteArray(buildAidTlv((AidEntity) t));
            } else if (t instanceof String) {
                tlvData = ByteUtils.hexString2ByteArray((String) t);
            } else {
                return -2;
            }
            // The kernel reports success as 1; any other value fails the whole call.
            if (emvCore.setAid(tlvData, tlvData.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Builds one AID record as an uppercase hex string of concatenated TLVs, one tag per entity
     * field, in the fixed order below; parseAid reads the same tags back.
     */
    private String buildAidTlv(AidEntity aidEntity) {
        StringBuilder stringBuilder = new StringBuilder();
        // 9F06 carries the AID; hex fields such as the AID, version and TACs are converted from
        // the entity's hex strings without length checks.
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray((aidEntity.getAid())))));
        // Integer fields stored in one byte keep only their low 8 bits through the cast.
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df01", new byte[]{(byte) aidEntity.getAsi()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f09", ByteUtils.hexString2ByteArray((aidEntity.getAppVerNum())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df11", ByteUtils.hexString2ByteArray((aidEntity.getTacDefault())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df12", ByteUtils.hexString2ByteArray((aidEntity.getTacOnline())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df13", ByteUtils.hexString2ByteArray((aidEntity.getTacDenial())))));
        // The floor limit becomes an 8-digit hex string, i.e. 4 bytes: 5000 gives "1388", padded
        // to "00001388". parseAid reverses this with radix 16.
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f1b", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidEntity.getFloorLimit()), 8, '0')))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df15", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidEntity.getThreshold()), 8, '0')))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df16", new byte[]{(byte) aidEntity.getMaxTargetPercent()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df17", new byte[]{(byte) aidEntity.getTargetPercent()})));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df14", ByteUtils.hexString2ByteArray((aidEntity.getDDOL())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df18", new byte[]{(byte) aidEntity.getOnlinePinCap()})));
        // Amount limits are written as 12 decimal digits, i.e. 6 bytes: 100 becomes
        // "000000000100". parseAid reads them back as decimal with Long.valueOf.
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f7b", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidEntity.getTransLimit())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df21", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidEntity.getContactlessCvmLimit())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df20", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidEntity.getContactlessTransLimit())))));
        stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df19", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aidEntity.getContactlessFloorLimit())))));
        // Transaction type and entry mode are optional; when null, their tags are omitted and
        // parseAid leaves those fields unset.
        if (aidEntity.getTransType() != null) {
            stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df22", ByteUtils.hexString2ByteArray(aidEntity.getTransType()))));
        }
        if (aidEntity.getAidEntryModeEnum() != null) {
            // The entry mode is stored as its enum ordinal in one byte.
            stringBuilder.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df23", new byte[]{(byte) aidEntity.getAidEntryModeEnum().ordinal()})));
        }

        return stringBuilder.toString().toUpperCase();
    }

    /***
     * 设置Paywave动态读卡器限额(同步)
     * @param dynamicReaderLimitEntities
     * @return
     */
    @Override
    public int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> dynamicReaderLimitEntities) {
        // Converts each entity into a DynamicReaderLimit and loads the whole array in one kernel
        // call; an empty or null list returns -2, and a kernel result other than 1 gives -1.
        if (dynamicReaderLimitEntities == null || dynamicReaderLimitEntities.size() == 0) {
            return -2;
        }
        int len = dynamicReaderLimitEntities.size();
        DynamicReaderLimit[] ptr = new DynamicReaderLimit[len];

        for (int i = 0; i < len; i++) {
            DynamicReaderLimitEntity item = dynamicReaderLimitEntities.get(i);
            ptr[i] = new DynamicReaderLimit();
            ptr[i].appProgIDlen = (byte) item.getAppProgID().length;
            // Byte arrays are copied only up to the destination's capacity, so longer inputs are
            // cut off at that size.
            System.arraycopy(item.getAppProgID(), 0, ptr[i].appProgID, 0, Math.min(item.getAppProgID().length, ptr[i].appProgID.length));
            // The first options byte collects one bit per flag: 0x80 status check, 0x40
            // zero-amount check, 0x20 when the option value is above 0, 0x10 transaction limit,
            // 0x08 CVM limit, 0x04 floor limit.
            ptr[i].paywaveRCP[0] |= item.isStatusCheck() ? (byte) 0x80 : 0x00;
            ptr[i].paywaveRCP[0] |= item.isAuthOfZeroCheck() ? (byte) 0x40 : 0x00;
            ptr[i].paywaveRCP[0] |= item.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0x00;
            ptr[i].paywaveRCP[0] |= item.isReaderContactlessTransLimitCheck() ? (byte) 0x10 : 0x00;
            ptr[i].paywaveRCP[0] |= item.isReaderCVMReqLimitCheck() ? (byte) 0x08 : 0x00;
            ptr[i].paywaveRCP[0] |= item.isReaderContactlessFloorLimitCheck() ? (byte) 0x04 : 0x00;
            // The low two bits are always set. For example, status check plus floor check gives
            // 0x80|0x04|0x03 = 0x87.
            ptr[i].paywaveRCP[0] |= (byte) 0x03;
            System.arraycopy(item.getReaderContactlessTransLimit(), 0, ptr[i].paywaveTransLimit, 0, Math.min(item.getReaderContactlessTransLimit().length, ptr[i].paywaveTransLimit.length));
            System.arraycopy(item.getReaderCVMReqLimit(), 0, ptr[i].paywaveCVMLimit, 0, Math.min(item.getReaderCVMReqLimit().length, ptr[i].paywaveCVMLimit.length));
            System.arraycopy(item.getReaderContactlessFloorLimit(), 0, ptr[i].paywaveFloorLimit, 0, Math.min(item.getReaderContactlessFloorLimit().length, ptr[i].paywaveFloorLimit.length));
        }

        return emvCore.setPaywaveDrl(ptr) == 1 ? 0 : -1;
    }

    /***
     * 设置AMEX EXPRESSPAY动态读卡器限额(同步)
     * @param dynamicReaderLimitEntities
     * @return
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> dynamicReaderLimitEntities) {
        // Same conversion for ExpressPay entries, which hold each flag as 1 or 0 and an explicit
        // length next to every limit array; the kernel receives no separate default entry here.
        if (dynamicReaderLimitEntities == null || dynamicReaderLimitEntities.size() == 0) {
            return -2;
        }

        int len = dynamicReaderLimitEntities.size();
        DynamicReaderLimitForExpressPay[] ptr = new DynamicReaderLimitForExpressPay[len];
        DynamicReaderLimitEntity item;
        for (int i = 0; i < len; i++) {
            item = dynamicReaderLimitEntities.get(i);
            ptr[i] = new DynamicReaderLimitForExpressPay();
            // Boolean flags become 1 or 0 bytes, in the same way for all four checks.
            if (item.isDrlSupport()) {
                ptr[i].enable = 1;
            } else {
                ptr[i].enable = 0;
            }
            if (item.isReaderContactlessTransLimitCheck()) {
                ptr[i].supportRCTLCheck = 1;
            } else {
                ptr[i].supportRCTLCheck = 0;
            }
            if (item.isReaderCVMReqLimitCheck()) {
                ptr[i].supportCVMLimitCheck = 1;
            } else {
                ptr[i].supportCVMLimitCheck = 0;
            }
            if (item.isReaderContactlessFloorLimitCheck()) {
                ptr[i].supportFloorLimitCheck = 1;
            } else {
                ptr[i].supportFloorLimitCheck = 0;
            }

            System.arraycopy(item.getAppProgID(), 0, ptr[i].appProgID, 0, Math.min(item.getAppProgID().length, ptr[i].appProgID.length));
            // The stored length is clamped to the destination size, and exactly that many bytes
            // are copied, so length and content always agree; for example a 7-byte input into a
            // 6-byte field keeps 6 bytes and length 6.
            ptr[i].transLimitlen = (byte) Math.min(item.getReaderContactlessTransLimit().length, ptr[i].transLimit.length);
            System.arraycopy(item.getReaderContactlessTransLimit(), 0, ptr[i].transLimit, 0, ptr[i].transLimitlen);
            ptr[i].CVMLimitlen = (byte) Math.min(item.getReaderCVMReqLimit().length, ptr[i].CVMLimit.length);
            System.arraycopy(item.getReaderCVMReqLimit(), 0, ptr[i].CVMLimit, 0, ptr[i].CVMLimitlen);
            ptr[i].FloorLimitlen = (byte) Math.min(item.getReaderContactlessFloorLimit().length, ptr[i].FloorLimit.length);
            System.arraycopy(item.getReaderContactlessFloorLimit(), 0, ptr[i].FloorLimit, 0, ptr[i].FloorLimitlen);
        }
        // null in the second argument means no extra single entry is passed, unlike the
        // two-argument overload.
        return emvCore.setExpresspayDrl(ptr, null) == 1 ? 0 : -1;
    }

    /***
     * 设置AMEX EXPRESSPAY动态读卡器限额(同步)
     * @param dynamicReaderLimitEntity
     * @param dynamicReaderLimitEntities
     * @return
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity dynamicReaderLimitEntity, List<DynamicReaderLimitEntity> dynamicReaderLimitEntities) {
        // Both the list and the single entry are required; either being null, or the list empty,
        // returns -2 before anything is built.
        if (dynamicReaderLimitEntities == null || dynamicReaderLimitEntities.size() == 0) {
            return -2;
        }

        if (dynamicReaderLimitEntity == null) {
            return -2;
        }

        int len = dynamicReaderLimitEntities.size();
        DynamicReaderLimitEntity item;
        DynamicReaderLimitForExpressPay[] ptr = new DynamicReaderLimitForExpressPay[len];
        for (int i = 0; i < len; i++) {
            item = dynamicReaderLimitEntities.get(i);
            ptr[i] = new DynamicReaderLimitForExpressPay();
            if (item.isDrlSupport()) {
                ptr[i].enable = 1;
            } else {
                ptr[i].enable = 0;
            }
            if (item.isReaderContactlessTransLimitCheck()) {
                ptr[i].supportRCTLCheck = 1;
            } else {
                ptr[i].supportRCTLCheck = 0;
            }
            if (item.isReaderCVMReqLimitCheck()) {
                ptr[i].supportCVMLimitCheck = 1;
            } else {
                ptr[i].supportCVMLimitCheck = 0;
            }
            if (item.isReaderContactlessFloorLimitCheck()) {
                ptr[i].supportFloorLimitCheck = 1;
            } else {
                ptr[i].supportFloorLimitCheck = 0;
            }
            System.arraycopy(item.getAppProgID(), 0, ptr[i].appProgID, 0, Math.min(item.getAppProgID().length, ptr[i].appProgID.length));
            ptr[i].transLimitlen = (byte) Math.min(item.getReaderContactlessTransLimit().length, ptr[i].transLimit.length);
            System.arraycopy(item.getReaderContactlessTransLimit(), 0, ptr[i].transLimit, 0, ptr[i].transLimitlen);
            ptr[i].CVMLimitlen = (byte) Math.min(item.getReaderCVMReqLimit().length, ptr[i].CVMLimit.length);
            System.arraycopy(item.getReaderCVMReqLimit(), 0, ptr[i].CVMLimit, 0, ptr[i].CVMLimitlen);
            ptr[i].FloorLimitlen = (byte) Math.min(item.getReaderContactlessFloorLimit().length, ptr[i].FloorLimit.length);
            System.arraycopy(item.getReaderContactlessFloorLimit(), 0, ptr[i].FloorLimit, 0, ptr[i].FloorLimitlen);
        }
        // The single entity is converted by the same rules as the list items and passed to the
        // kernel as a one-element array in the second argument.
        DynamicReaderLimitForExpressPay[] ptr_1 = new DynamicReaderLimitForExpressPay[1];
        ptr_1[0] = new DynamicReaderLimitForExpressPay();
        if (dynamicReaderLimitEntity.isDrlSupport()) {
            ptr_1[0].enable = 1;
        } else {
            ptr_1[0].enable = 0;
        }
        if (dynamicReaderLimitEntity.isReaderContactlessTransLimitCheck()) {
            ptr_1[0].supportRCTLCheck = 1;
        } else {
            ptr_1[0].supportRCTLCheck = 0;
        }
        if (dynamicReaderLimitEntity.isReaderCVMReqLimitCheck()) {
            ptr_1[0].supportCVMLimitCheck = 1;
        } else {
            ptr_1[0].supportCVMLimitCheck = 0;
        }
        if (dynamicReaderLimitEntity.isReaderContactlessFloorLimitCheck()) {
            ptr_1[0].supportFloorLimitCheck = 1;
        } else {
            ptr_1[0].supportFloorLimitCheck = 0;
        }
        System.arraycopy(dynamicReaderLimitEntity.getAppProgID(), 0, ptr_1[0].appProgID, 0, Math.min(dynamicReaderLimitEntity.getAppProgID().length, ptr_1[0].appProgID.length));
        ptr_1[0].transLimitlen = (byte) Math.min(dynamicReaderLimitEntity.getReaderContactlessTransLimit().length, ptr_1[0].transLimit.length);
        System.arraycopy(dynamicReaderLimitEntity.getReaderContactlessTransLimit(), 0, ptr_1[0].transLimit, 0, ptr_1[0].transLimitlen);
        ptr_1[0].CVMLimitlen = (byte) Math.min(dynamicReaderLimitEntity.getReaderCVMReqLimit().length, ptr_1[0].CVMLimit.length);
        System.arraycopy(dynamicReaderLimitEntity.getReaderCVMReqLimit(), 0, ptr_1[0].CVMLimit, 0, ptr_1[0].CVMLimitlen);
        ptr_1[0].FloorLimitlen = (byte) Math.min(dynamicReaderLimitEntity.getReaderContactlessFloorLimit().length, ptr_1[0].FloorLimit.length);
        System.arraycopy(dynamicReaderLimitEntity.getReaderContactlessFloorLimit(), 0, ptr_1[0].FloorLimit, 0, ptr_1[0].FloorLimitlen);

        return emvCore.setExpresspayDrl(ptr, ptr_1) == 1 ? 0 : -1;
    }


    /**
     * 设置多公钥参数(同步)
     * 依据送入的list参数，设置对应的CAPK公钥参数.
     *
     * @param capkList 公钥参数列表,
     *                 如果是{@link CapkEntity},则将直接解析内部属性存储
     * @param <T>      参数类型，可传入如下参数类型：
     *                 byte[]
     *                 CapkEntity
     *                 String
     * @return 0 成功, -1 失败, -2 参数错误
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capkList) {
        // Same flow as setAidParaList: elements are loaded one by one and the first unsupported
        // type or kernel rejection stops the loop, leaving earlier keys loaded.
        LogUtils.info("call setCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }

        byte[] tlvData;
        for (T t : capkList) {
            if (t instanceof byte[]) {
                tlvData = (byte[]) t;
            } else if (t instanceof CapkEntity) {
                tlvData = ByteUtils.hexString2ByteArray(buildCapkTlv((CapkEntity) t));
            } else if (t instanceof String) {
                tlvData = ByteUtils.hexString2ByteArray((String) t);
            } else {
                return -2;
            }
            if (emvCore.setCapk(tlvData, tlvData.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    private String buildCapkTlv(CapkEntity capkEntity) {
        // Concatenates the key's TLVs in fixed order: 9F06 RID, 9F22 index, then the expiry, hash
        // and algorithm indicators, modulus, exponent and checksum, each under its own tag;
        // parseCapk reads these tags back.
        String stringBuilder = ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray(capkEntity.getRid()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f22", new byte[]{(byte) capkEntity.getCapkIdx()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df05", ByteUtils.hexString2ByteArray(capkEntity.getExpireDate()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df06", new byte[]{(byte) capkEntity.getHashInd()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df07", new byte[]{(byte) capkEntity.getArithInd()})) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df02", ByteUtils.hexString2ByteArray(capkEntity.getModulus()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df04", ByteUtils.hexString2ByteArray(capkEntity.getExponent()))) +
                ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df03", ByteUtils.hexString2ByteArray(capkEntity.getCheckSum())));
        return stringBuilder.toUpperCase();
    }

    /**
     * 获取TLV
     *
     * @param tag    tag参数 <br/>
     * @param source 数据源为 <br/>{@link EmvDataSourceEnum}
     * @return tag值, 无数据时为null
     */
    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum source) {
        // Returns the raw value only, without tag or length; null or empty tags return null
        // without calling the kernel.
        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }
        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), source == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
        // The kernel flag is true only for FROM_CARD; any other source, including null, reads the
        // kernel's stored value.
        byte[] ret = emvCore.getIccReadTLV(tag, (source == EmvDataSourceEnum.FROM_CARD));

        if (ret == null) {
            LogUtils.debug("data null");
            return null;
        }
        // card data is not written to the log, only its length
        LogUtils.debug("tag {},data length {}", ByteUtils.byteArray2HexString(tag), ret.length);
        return ret;
    }

    /**
     * 设置TLV
     *
     * @param tag   tag参数
     * @param value tag值
     * @return 0 成功, -1 失败, -2 参数错误
     */
    @Override
    public int setTlv(byte[] tag, byte[] value) {
        LogUtils.info("call setTlv");
        // An empty value array is accepted; only a null value, or a null or empty tag, is refused
        // with -2.
        if (tag == null || tag.length == 0 || value == null) {
            return -2;
        }

        if (emvCore.setIccConfigTLV(tag, value, value.length) != 1) {
            return -1;
        }
        return 0;
    }

    /**
     * 清除EMV log
     *
     * @return 0
     */
    @Override
    public int clearLog() {
        // The kernel's own result is not examined, so this always returns 0.
        emvCore.clearLog();
        return 0;
    }

    /***
     * 输入应用选择索引
     * @param indexes 应用选择索引
     *                值大于等于0，代表具体的索引；
     *                -1,代表用户已取消选择；
     */
    @Override
    public void onSetSelAppResponse(int indexes) {
        LogUtils.info("call onSetSelAppResponse");
        // Passed straight to the kernel; the kernel is waiting for it during onSelApp.
        emvCore.onSetSelAppResponse(indexes);
    }

    /***
     * 输入确认最终选择的应用
     * @param selected 未使用, 内核总是收到确认
     */
    @Override
    public void onSetTransInitBeforeGPOResponse(boolean selected) {
        LogUtils.info("call onSetTransInitBeforeGPOResponse");
        // Whatever the listener passes, the kernel is told to continue.
        emvCore.onSetAfterFinalSelectedAppResponse(true);
    }

    /***
     * 输入确认卡号
     * @param inputResult 是否确认卡号
     */
    @Override
    public void onSetConfirmCardNoResponse(boolean inputResult) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        // Answers the kernel's onConfirmCardNo request; false refuses the card number.
        emvCore.onSetConfirmCardNoResponse(inputResult);
    }


    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        // Answers onRemoveCard; the same call is made automatically when the transaction is
        // cancelled.
        emvCore.onSetRemoveCardResponse();
    }


    /***
     * 输入联机结果
     * @param authRespCode
     * @param emvOnlineResult
     */
    @Override
    public void onSetOnlineProcResponse(final int authRespCode, final EmvOnlineResultEntity emvOnlineResult) {
        // Runs the second stage on the worker thread, so it always starts after the emvProcess
        // task that reported -8019 has returned.
        LogUtils.info("call onSetOnlineProcResponse");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Missing online data stays null and is passed to the kernel as null.
                byte[] bytesRejCode = null, bytesAuthCode = null, bytesRecvF55 = null;
                if (emvOnlineResult != null) {
                    LogUtils.debug("rejCode {}", emvOnlineResult.getRejCode());
                    LogUtils.debug("authCode {}", emvOnlineResult.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(emvOnlineResult.getRecvField55()));

                    // Codes are turned into bytes with the platform default charset; an empty
                    // string is sent as null instead of an empty array.
                    if (!TextUtils.isEmpty(emvOnlineResult.getRejCode())) {
                        bytesRejCode = emvOnlineResult.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(emvOnlineResult.getAuthCode())) {
                        bytesAuthCode = emvOnlineResult.getAuthCode().getBytes();
                    }
                    bytesRecvF55 = emvOnlineResult.getRecvField55();
                }

                // An authRespCode of 0 is sent as flag 1; any other value is sent as 0.
                int ret = emvCore.emvProcessFlow2((byte) (authRespCode == 0 ? 1 : 0), bytesRejCode, bytesAuthCode, bytesRecvF55);
                LogUtils.debug("二次授权结果 {}", ret);
                // Both flags are false here, so native 201, 211 or 301 map to -8007.
                ret = mapResultCode(ret, false, false);

                // The script result is read from the kernel under DF31 and attached only when
                // non-empty.
                byte[] scriptResult = emvCore.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity emvProcessResult = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    emvProcessResult.scriptResult = scriptResult;
                }

                // Four outcomes: mapped 0 with the TVR/TSI bits set gives -8026 with the script
                // result; mapped 0 without them gives 0 with the script result; a failure with the
                // bits set gives -8022; any other failure passes the mapped code on, both without
                // a result. For example native 202 maps to 0.
                if (ret == 0) {
                    if (isTransactionApproved()) {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8026;
                        eventData.processResult = emvProcessResult;
                        dispatchEvent(eventData, processListener);
                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = 0;
                        eventData.processResult = emvProcessResult;
                        dispatchEvent(eventData, processListener);
                    }
                } else {//失败
                    if (isTransactionApproved()) {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = -8022;
                        eventData.processResult = null;
                        dispatchEvent(eventData, processListener);
                    } else {
                        EventData eventData = new EventData();
                        eventData.event = LocalEvent.PROCESS_FINISH;
                        eventData.resultCode = ret;
                        eventData.processResult = null;
                        dispatchEvent(eventData, processListener);
                    }
                }
            }
        });
    }

    /**
     * 输入PIN结果
     *
     * @param bypass
     * @param pinResult
     */
    @Override
    public void onSetPinInputResponse(boolean bypass, boolean pinResult) {
        LogUtils.info("call onSetPinInputResponse");
        // Answers the kernel's PIN request; onCardHolderInputPin makes the same call with (true,
        // true) when no CVM is required, and with (false, false) on cancel.
        emvCore.onSetPinInputResponse(bypass, pinResult);
    }

    /***
     * 用户是否选择再挥一次卡的结果
     * @param again
     */
    @Override
    public void onSetContactlessTapCardResponse(boolean again) {
        LogUtils.info("call onSetContactlessTapCardResponse");
        // The RF field was switched off when READ_CARD_AGAIN was dispatched, so it is activated
        // again here before the kernel learns the answer; the power-on result is not checked.
        powerOnCard();
        emvCore.onSetReadCardAgainResponse(again);
    }

    /***
     * 提示确认结果
     * @param acceptFlag
     */
    @Override
    public void onSetPromptResponse(boolean acceptFlag) {
        LogUtils.info("call onSetPromptResponse");
        // Answers onPrompt; on cancel the callback sends false itself.
        emvCore.onSetPromptResponse(acceptFlag);
    }

    /**
     * 删除所有的AID参数
     */
    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        // The AID and key methods share this object's lock, so a list is never changed while
        // another of these methods is loading or reading it.
        emvCore.delAllAid();
    }

    /**
     * 删除所有的公钥参数
     */
    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        emvCore.delAllCapk();
    }

    /**
     * delete AID param
     *
     * @param aid AID
     * @return result
     */
    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        // A null AID returns false without calling the kernel; otherwise success means the kernel
        // returned 1.
        return aid != null && emvCore.delOneAid(aid, aid.length) == 1;
    }


    /**
     * delete CAPK param
     *
     * @param rid rid
     * @param idx capk index
     * @return result
     */
    @Override
    public synchronized boolean delOneCapk(byte[] rid, int idx) {
        LogUtils.info("call delOneCapk");
        // A null RID returns false without calling the kernel.
        return rid != null && emvCore.delOneCapk(rid, idx) == 1;
    }

    /***
     * 根据tags获取tlv数据
     * @param tags 示例为 new String[]{"95","82"}
     * @return tlv字串
     *
     */
    @Override
    public String getTlvByTags(String[] tags) {
        // Builds the result in a fixed 512-byte buffer, so the combined TLVs must fit in 512
        // bytes; put throws BufferOverflowException past that.
        ByteBuffer byteBuffer = ByteBuffer.allocate(512);
        for (String tag : tags) {
            byte[] tagByte = ByteUtils.hexString2ByteArray(tag);
            // Values always come from the kernel store, and tags with no or empty value are
            // skipped, so the output can hold fewer TLVs than tags requested.
            byte[] tlvByte = getTlv(tagByte, EmvDataSourceEnum.FROM_KERNEL);
            if (tlvByte == null || tlvByte.length <= 0) {
                continue;
            }

            // Each value is wrapped again with its tag and length; for example tags {"95","82"}
            // with values of 5 and 2 bytes give "95" + "05" + 5 bytes followed by "82" + "02" + 2
            // bytes.
            byte[] tlv = TlvUtils.getTLVData(tag, tlvByte);
            byteBuffer.put(tlv);
        }
        byte[] data = byteBuffer.array();
        // Only bytes actually written are kept, up to the buffer's position, not the whole
        // 512-byte array.
        data = Arrays.copyOfRange(data, 0, byteBuffer.position());

        return ByteUtils.byteArray2HexString(data);
    }

    /***
     * 设置内核log信息的开关
     * @param enable 是否开启
     */
    @Override
    public void emvDebugLog(boolean enable) {
        emvCore.emvDebugLog(enable);
    }

    /***
     * 获取EMV非接模式
     * @return UNDEF/MSD/EMV/LEGACY
     */
    @Override
    public EmvModeEnum getEmvContactlessMode() {
        EmvModeEnum emvModeEnum;
        // Kernel codes 0 to 3 map to UNDEF, EMV, MSD and LEGACY; any other value is treated as
        // EMV.
        switch (emvCore.getEmvContectLessMode()) {
            case 0:
                emvModeEnum = EmvModeEnum.UNDEF;
                break;
            case 1:
                emvModeEnum = EmvModeEnum.EMV;
                break;
            case 2:
                emvModeEnum = EmvModeEnum.MSD;
                break;
            case 3:
                emvModeEnum = EmvModeEnum.LEGACY;
                break;
            default:
                emvModeEnum = EmvModeEnum.EMV;
                break;
        }
        return emvModeEnum;
    }

    /***
     * 获取EMV非接CVM结果
     * @return cvm 结果枚举
     */

    @Override
    public EmvCvmResultEnum getEmvCvmResult() {
        // Delegates to mapCvmResult, which also logs the mapped value.
        return mapCvmResult();
    }

    /***
     * 获取是否需要签字
     * @return 是/否
     */
    @Override
    public boolean getSignNeed() {
        return emvCore.getSignNeed();
    }

    @Override
    public synchronized int getAidListNum() {
        // Synchronized like the list setters, so the count is not read while setAidParaList is
        // loading.
        return emvCore.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return emvCore.getCapkNum();
    }

    @Override
    public synchronized List<AidEntity> getAidList() {
        // Each kernel record is converted to hex and parsed back into an AidEntity; a null kernel
        // list returns null, while an empty one returns an empty list.
        List<AidEntity> aidEntities = new ArrayList<>();
        List<byte[]> list = emvCore.getAidList();
        if (list == null) {
            return null;
        }
        for (byte[] bytes : list) {
            AidEntity aidEntity = parseAid(ByteUtils.byteArray2HexString(bytes));
            aidEntities.add(aidEntity);
        }

        return aidEntities;
    }

    /**
     * Fills only the fields whose tags occur in the record, so absent tags leave the AidEntity's
     * defaults.
     */
    private AidEntity parseAid(String aidStr) {
        AidEntity aidEntity = new AidEntity();
        // decodingTLV can return several matches; only the first is used.
        List<String> list = TlvUtils.decodingTLV(aidStr, "9f06");
        if (!list.isEmpty()) {
            aidEntity.setAid(list.get(0));
        }
        list = TlvUtils.decodingTLV(aidStr, "df01");
        if (!list.isEmpty()) {
            aidEntity.setAsi(Integer.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(aidStr, "9f09");
        if (!list.isEmpty()) {
            aidEntity.setAppVerNum(list.get(0));
        }
        list = TlvUtils.decodingTLV(aidStr, "df11");
        if (!list.isEmpty()) {
            aidEntity.setTacDefault(list.get(0));
        }
        list = TlvUtils.decodingTLV(aidStr, "df12");
        if (!list.isEmpty()) {
            aidEntity.setTacOnline(list.get(0));
        }
        list = TlvUtils.decodingTLV(aidStr, "df13");
        if (!list.isEmpty()) {
            aidEntity.setTacDenial(list.get(0));
        }
        list = TlvUtils.decodingTLV(aidStr, "9f1b");
        if (!list.isEmpty()) {
            // Hex-encoded numbers are parsed with radix 16, matching buildAidTlv: "00001388"
            // becomes 5000.
            aidEntity.setFloorLimit(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(aidStr, "df15");
        if (!list.isEmpty()) {
            aidEntity.setThreshold(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(aidStr, "df16");
        if (!list.isEmpty()) {
            aidEntity.setMaxTargetPercent(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(aidStr, "df17");
        if (!list.isEmpty()) {
            aidEntity.setTargetPercent(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(aidStr, "df14");
        if (!list.isEmpty()) {
            aidEntity.setDDOL(list.get(0));
        }
        list = TlvUtils.decodingTLV(aidStr, "df18");
        if (!list.isEmpty()) {
            aidEntity.setOnlinePinCap(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(aidStr, "9f7b");
        if (!list.isEmpty()) {
            // The 12-digit amount fields are parsed as decimal: "000000000100" becomes 100.
            aidEntity.setTransLimit(Long.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(aidStr, "df21");
        if (!list.isEmpty()) {
            aidEntity.setContactlessCvmLimit(Long.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(aidStr, "df20");
        if (!list.isEmpty()) {
            aidEntity.setContactlessTransLimit(Long.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(aidStr, "df19");
        if (!list.isEmpty()) {
            aidEntity.setContactlessFloorLimit(Long.valueOf(list.get(0)));
        }
        list = TlvUtils.decodingTLV(aidStr, "df22");
        if (!list.isEmpty()) {
            aidEntity.setTransType(list.get(0));
        }
        list = TlvUtils.decodingTLV(aidStr, "df23");
        if (!list.isEmpty()) {
            // Value 1 maps to contact only, 2 to contactless only, and any other value to both.
            int aidEntryModePosition = Integer.parseInt(list.get(0), 16);
            aidEntity.setAidEntryModeEnum(
                    aidEntryModePosition == 1 ? AidEntryModeEnum.AID_ENTRY_CONTACT
                            : (aidEntryModePosition == 2 ? AidEntryModeEnum.AID_ENTRY_CONTACTLESS : AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS));
        }
        return aidEntity;
    }

    @Override
    public synchronized List<CapkEntity> getCapkList() {
        // Unlike getAidList, this returns null both when the kernel list is null and when it is
        // empty.
        List<CapkEntity> capkEntities = new ArrayList<>();
        List<byte[]> list = emvCore.getCapkList();
        if (list == null || list.size() == 0) {
            return null;
        }
        for (byte[] bytes : list) {
            CapkEntity aidEntity = parseCapk(ByteUtils.byteArray2HexString(bytes));
            capkEntities.add(aidEntity);
        }
        return capkEntities;
    }

    /**
     * Reads each CAPK tag written by buildCapkTlv; tags that are absent leave the entity's
     * defaults.
     */
    private CapkEntity parseCapk(String capkStr) {
        CapkEntity capkEntity = new CapkEntity();
        List<String> list = TlvUtils.decodingTLV(capkStr, "9f06");
        if (!list.isEmpty()) {
            capkEntity.setRid(list.get(0));
        }
        list = TlvUtils.decodingTLV(capkStr, "9f22");
        if (!list.isEmpty()) {
            // The one-byte index is parsed as hex, so "0A" gives 10.
            capkEntity.setCapkIdx(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(capkStr, "df05");
        if (!list.isEmpty()) {
            capkEntity.setExpireDate(list.get(0));
        }
        list = TlvUtils.decodingTLV(capkStr, "df06");
        if (!list.isEmpty()) {
            capkEntity.setHashInd(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(capkStr, "df07");
        if (!list.isEmpty()) {
            capkEntity.setArithInd(Integer.parseInt(list.get(0), 16));
        }
        list = TlvUtils.decodingTLV(capkStr, "df02");
        if (!list.isEmpty()) {
            capkEntity.setModulus(list.get(0));
        }
        list = TlvUtils.decodingTLV(capkStr, "df04");
        if (!list.isEmpty()) {
            capkEntity.setExponent(list.get(0));
        }
        list = TlvUtils.decodingTLV(capkStr, "df03");
        if (!list.isEmpty()) {
            capkEntity.setCheckSum(list.get(0));
        }
        return capkEntity;

    }

    /**
     * One message from the kernel side to dispatchEvent; only the fields needed by its event are
     * filled and the rest keep default values.
     */
    private class EventData {
        LocalEvent event;
        List<String> appNames;
        List<CandidateAppInfoEntity> candidates;
        boolean firstSelect;
        CardInfoEntity cardInfo;
        boolean plainPin;
        int pinTryCount;
        String certName;
        String certNo;
        int resultCode;
        byte readMode;
        int prompt;
        EmvProcessResultEntity processResult;
    }

    /**
     * One constant per kind of event that dispatchEvent can route; each case there decides whether
     * the listener or this class answers the kernel.
     */
    enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD
    }

    private ReaderTypeEnum readerType;
    private ExternalReader cardReader;
    /**
     * Listener of the current transaction, set by emvProcess and cleared by emvProcessAbort;
     * dispatchEvent drops events while it is null.
     */
    private OnEmvProcessListener2 processListener;
    /**
     * Set by cancel or abort from any thread and reset by the next emvProcess; while true, core
     * callbacks refuse kernel requests and dispatchEvent reports -8020.
     */
    private boolean cancelled;

    /**
     * 12-digit amount saved by buildTransData, or null when none was given; isNoCvmRequired
     * compares it with unionPayQpsLimit.
     */
    private String transAmount;
    /**
     * Taken from the UnionPay data in buildTransData; false when no such data is given.
     */
    private boolean unionPayQpsSupported;
    /**
     * 12-digit limit string; the amount must not exceed it for the PIN to be skipped in
     * isNoCvmRequired.
     */
    private String unionPayQpsLimit = "000000000000";
    /**
     * True when the entry mode is contactless; chooses the RF or contact slot for power handling,
     * the slot reported in card info and the track 2 source.
     */
    private boolean contactless;

    /**
     * listener of emv core
     */
    private EmvCore.OnEmvCoreListener coreListener = new EmvCore.OnEmvCoreListener() {
        // Every callback has the same shape: when cancelled, it answers the kernel with a refusal
        // so the kernel can go on; otherwise it builds an EventData and hands it to dispatchEvent.
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            // A null amount is the refusal answer for this request.
            if (cancelled) { //已取消
                emvCore.onSetRequestAmountResponse(null);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REQUEST_AMOUNT;
                dispatchEvent(eventData, processListener);

            }
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("call onSelApp");
            if (cancelled) { //已取消
                // -1 tells the kernel that selection was cancelled.
                emvCore.onSetSelAppResponse(-1);
            } else {
                // Kernel candidate objects are copied into the API's own entity type, field by
                // field, before they reach the listener.
                List<CandidateAppInfoEntity> candidateAll = new ArrayList<>();
                List<CandidateAppInfo> appInfoList = appInfo.getAppInfoList();
                CandidateAppInfoEntity candidate;
                for (CandidateAppInfo candidateAppInfo : appInfoList) {
                    candidate = new CandidateAppInfoEntity();
                    candidate.aid = candidateAppInfo.getAid();
                    candidate.icti = candidateAppInfo.getIcti();
                    candidate.langPrefer = candidateAppInfo.getLangPrefer();
                    candidate.priority = candidateAppInfo.getPriority();
                    candidate.preferName = candidateAppInfo.getPreferName();
                    candidateAll.add(candidate);
                }

                EventData eventData = new EventData();
                eventData.event = LocalEvent.SELECT_APP;
                eventData.appNames = appInfo.getAppNameList();
                eventData.candidates = candidateAll;
                // Passed on so the listener can tell the first selection round from a repeated
                // one.
                eventData.firstSelect = appInfo.isFirstSelect();
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (cancelled) { //已取消
                emvCore.onSetConfirmEcSwitchResponse(false);

            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.CONFIRM_EC_SWITCH;
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo cardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (cancelled) { //已取消
                emvCore.onSetConfirmCardNoResponse(false);
            } else {
                // The card info fields are set through reflection, each made accessible only for
                // its own assignment and locked again afterwards.
                try {
                    CardInfoEntity cardInfo = new CardInfoEntity();
                    Field cardNo;
                    cardNo = CardInfoEntity.class.getDeclaredField("cardNo");
                    cardNo.setAccessible(true);
                    cardNo.set(cardInfo, cardNoInfo.getCardNo());
                    cardNo.setAccessible(false);
                    // Track 2 is read once and reused for the service code and expiry date.
                    String tk2 = getTrack2();
                    Field tk2Field;
                    tk2Field = CardInfoEntity.class.getDeclaredField("tk2");
                    tk2Field.setAccessible(true);
                    tk2Field.set(cardInfo, tk2);
                    tk2Field.setAccessible(false);
                    Field csn;
                    csn = CardInfoEntity.class.getDeclaredField("csn");
                    csn.setAccessible(true);
                    csn.set(cardInfo, getCsn());
                    csn.setAccessible(false);
                    Field serviceCode;
                    serviceCode = CardInfoEntity.class.getDeclaredField("serviceCode");
                    serviceCode.setAccessible(true);
                    serviceCode.set(cardInfo, CardDataParser.getServiceCode(tk2));
                    serviceCode.setAccessible(false);
                    Field expirationDate;
                    expirationDate = CardInfoEntity.class.getDeclaredField("expiredDate");
                    expirationDate.setAccessible(true);
                    expirationDate.set(cardInfo, CardDataParser.getExpiredDate(tk2));
                    expirationDate.setAccessible(false);
                    Field isICC;
                    isICC = CardInfoEntity.class.getDeclaredField("isICC");
                    isICC.setAccessible(true);
                    isICC.set(cardInfo, true);
                    isICC.setAccessible(false);
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.CONFIRM_CARD_NO;
                    eventData.cardInfo = cardInfo;
                    dispatchEvent(eventData, processListener);

                } catch (IllegalAccessException | NoSuchFieldException e) {
                    // If any field lookup fails, the stack trace is printed and no CONFIRM_CARD_NO
                    // event is sent.
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (cancelled) { //已取消

                emvCore.onSetPinInputResponse(false, false);

            } else {
                // When isNoCvmRequired holds, the kernel is answered with bypass and success at
                // once and the listener never sees the PIN request.
                if (isNoCvmRequired()) { //不需要CVM
                    emvCore.onSetPinInputResponse(true, true);
                } else {
                    EventData eventData = new EventData();
                    eventData.event = LocalEvent.REQUEST_INPUT_PIN;
                    // plainPin is true only when the card reports encryption way 0.
                    eventData.plainPin = inputPwdInfo.getIccEncryptWay() == 0;
                    eventData.pinTryCount = inputPwdInfo.getPinTryCount();
                    dispatchEvent(eventData, processListener);
                }
            }
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (cancelled) { //已取消
                // Also sent to the kernel by emvProcessCancel; when not cancelled, dispatchEvent
                // answers true without consulting the listener.
                emvCore.onSetCertVerifyResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.CONFIRM_CERT;
                eventData.certName = cerInfo.getCerName();
                eventData.certNo = cerInfo.getCerNo();
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (cancelled) { //已取消
                emvCore.onSetReadCardAgainResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.READ_CARD_AGAIN;
                // The read mode from the kernel is stored in the event, but dispatchEvent does not
                // pass it to the listener.
                eventData.readMode = readCardAgainInfo.getMode();
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (cancelled) { //已取消
                // When not cancelled, the listener must answer via
                // onSetTransInitBeforeGPOResponse, which always confirms.
                emvCore.onSetAfterFinalSelectedAppResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onPrompt(int promptInt) {
            LogUtils.info("call onPrompt");
            if (cancelled) { //已取消
                // The prompt number is converted to a PromptEnum only inside dispatchEvent.
                emvCore.onSetPromptResponse(false);
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.PROMPT;
                eventData.prompt = promptInt;
                dispatchEvent(eventData, processListener);
            }
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (cancelled) { //已取消
                // On cancel the removal is acknowledged at once, with no listener call.
                emvCore.onSetRemoveCardResponse();
            } else {
                EventData eventData = new EventData();
                eventData.event = LocalEvent.REMOVE_CARD;
                dispatchEvent(eventData, processListener);
            }
        }

    };

    @Override
    public void initReader(ReaderTypeEnum readerType) {
    }

    /**
     * @param bancomat only for bancomat
     *                 关于Bancomat交易的接口
     */
    @Override
    public void setMbContactlessCheckPpseResponse(boolean bancomat) {
        // A static kernel setting, so it applies to the shared kernel rather than to this handler
        // alone.
        EmvCore.setMbcardCertSupport(bancomat);
    }

    @Override
    public PayWaveResultEntity getPayWaveResult() {
        // Expects exactly 7 bytes: the first 5 are returned as tvr and the last 2 as tsi; any
        // other length, or null, returns null.
        byte[] resultArr = emvCore.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];
        if (resultArr != null && resultArr.length == 7) {
            LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(resultArr));

            PayWaveResultEntity payWaveResult = new PayWaveResultEntity();
            System.arraycopy(resultArr, 0, tvr, 0, 5);
            System.arraycopy(resultArr, 5, tsi, 0, 2);

            payWaveResult.tvr = tvr;
            payWaveResult.tsi = tsi;
            LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(payWaveResult.tvr));
            LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(payWaveResult.tsi));
            return payWaveResult;
        }
        return null;

    }

    @Override
    public boolean isPagoBancomatBTS() {
        return emvCore.isPagoBancomatBTS();
    }

    @Override
    public int setDigitBANCOMATKernelId(byte[] rid, byte[] exid) {
        // The RID must have at least 5 bytes and the extended ID at least one; both lengths are
        // passed to the kernel.
        if (rid == null || rid.length < 5) {
            return -2;
        }

        if (exid == null || exid.length <= 0) {
            return -2;
        }
        return emvCore.setDigitBANCOMATKernelId(rid, rid.length, exid, exid.length);
    }

    @Override
    public byte[] getEmvContactlessKernelId() {
        return emvCore.getEmvContactlessKernelId();
    }

    /***
     * 是否免CVM
     * @return 是/否
     */
    private boolean isNoCvmRequired() {
        // Returns true only for a contactless card whose 4F value contains A000000333 and either
        // reports offline approval in 9F27 or, under the two listed application IDs, has an amount
        // within the configured limit.
        if (!contactless) {
            return false;
        }

        // The application ID is read from the kernel store, not from the card.
        byte[] aid = emvCore.getIccReadTLV(new byte[]{0x4f}, false);
        if (aid == null) {
            return false;
        }

        LogUtils.debug("4f {}", ByteUtils.byteArray2HexString(aid));
        LogUtils.debug("mTransAmount {}", transAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", unionPayQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", unionPayQpsSupported);

        //各种ID = A000000333
        if (!ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000333")) {
            return false;
        }

        byte[] ctq = emvCore.getIccReadTLV(new byte[]{(byte) 0x9F, 0x27}, false);

        // Only the first byte of 9F27 is compared; the value 0x40 is treated as offline approval.
        if (ctq != null && ctq[0] == 0x40) {
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }

        //UPI = A000000333010102、UPI = A000000333010103
        if (ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000333010102") ||
                ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000333010103")) {

            // Both strings are 12 digits after padLeft, so the string comparison follows numeric
            // order: "000000005000" against a limit of "000000030000" compares below and skips the
            // PIN.
            if (unionPayQpsSupported && transAmount != null && transAmount.compareToIgnoreCase(unionPayQpsLimit) <= 0) {
                LogUtils.debug("UPI Qps free pwd");
                return true;
            }
        }

        return false;
    }

    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        // Builds card info from kernel data after the transaction; the slot follows the
        // contactless flag, and all track-derived fields come from the same track 2 string.
        CardInfoEntity cardInfo = new CardInfoEntity();

        if (contactless) { //非接触卡
            cardInfo.setCardExistslot(CardSlotTypeEnum.RF);

        } else {
            cardInfo.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        cardInfo.setCsn(getCsn());
        // getTrack2Ex is used here so that contactless MSD cards get their track data from the
        // scheme-specific tags.
        String tk2 = getTrack2Ex();
        cardInfo.setTk2(tk2);
        cardInfo.setServiceCode(CardDataParser.getServiceCode(tk2));
        cardInfo.setExpiredDate(CardDataParser.getExpiredDate(tk2));
        cardInfo.setICC(true);
        // The card number is parsed from track 2 and not read from a separate tag.
        cardInfo.setCardNo(CardDataParser.getCardNo(tk2));

        return cardInfo;
    }

    @Override
    public void setJcbContactlessTIP(byte[] data) {
        emvCore.setJcbTIP(data);
    }

    /**
     * 获取Jcb非接TIP
     */
    @Override
    public byte[] getJcbContactlessTIP() {
        return emvCore.getJcbTIP();
    }

    @Override
    public void setRupayTransType(RupayTransType rupayTransType) {
        // Passes on the kernel code held by the enum; a null argument is not checked.
        emvCore.setRupayTransType(rupayTransType.getTranType());
    }

    @Override
    public int contactlessAppendAidIntoKernel(EmvCardBrandEnum emvCardBrandEnum, byte aidLen, byte[] aid) {
        // Both the declared length and the array length must be at least 5, and a brand is
        // required; the brand is sent as its enum ordinal.
        if (aidLen < 5 || aid == null || aid.length < 5 || emvCardBrandEnum == null) {
            return -2;
        }
        return emvCore.contactlessAppendAidIntoKernel(emvCardBrandEnum.ordinal(), aidLen, aid);
    }

    @Override
    public BancomatSwitchInterfaceEnum getBancomatSwitchInterface() {
        BancomatSwitchInterfaceEnum interfaceEnum = BancomatSwitchInterfaceEnum.ENUM_UNKNOW;
        // Kernel value 1 maps to GPO, 2 to TERMINAL and anything else to ENUM_UNKNOW.
        int type = emvCore.getBancomatSwitchInterface();
        LogUtils.debug("getBancomatSwitchInterface type{}", type);
        switch (type) {
            case 1:
                interfaceEnum = BancomatSwitchInterfaceEnum.ENUM_GPO;
                break;
            case 2:
                interfaceEnum = BancomatSwitchInterfaceEnum.ENUM_TERMINAL;
                break;
            default:
                interfaceEnum = BancomatSwitchInterfaceEnum.ENUM_UNKNOW;
                break;
        }
        LogUtils.debug("getBancomatSwitchInterface bancomatSwitchInterfaceEnum{}", interfaceEnum);
        return interfaceEnum;
    }

    @Override
    public int setOfflineEncipherPinPkData(byte[] pinPkData, int pinPkLen) {
        // Only null data or a non-positive length is refused; the length is not compared with the
        // array size.
        if (pinPkData == null || pinPkLen <= 0) {
            return -2;
        }

        return emvCore.setOfflineEncipherPinPkData(pinPkData, pinPkLen);
    }

    /***
     * 设置Pure内核实现选项
     * @param op
     */
    @Override
    public void setPureImplOptions(byte op) {
        emvCore.setPureImplOptions(op);
    }

    /***
     * 设置Pure内核能力, 长度至少为5
     * @param capab
     * @return
     */
    @Override
    public int setPureKernelCapab(byte[] capab) {
        // Capability arrays shorter than 5 bytes return -2; the kernel's result is returned
        // unchanged.
        if (capab == null || capab.length < 5) {
            return -2;
        }
        int ret = emvCore.setPureKernelCapab(capab);
        LogUtils.info("EmvService setPureKernelCapab {}", ret);
        return ret;
    }

    /***
     * 设置Pure MTOL, 长度不超过128
     * @param mtol
     * @return
     */
    @Override
    public int setPureMTOL(byte[] mtol) {
        // A null MTOL or one longer than 128 bytes returns -2; an empty array is passed to the
        // kernel with length 0.
        if (mtol == null || mtol.length > 128) {
            return -2;
        }
        return emvCore.setPureMTOL(mtol, mtol.length);
    }

    /***
     * 设置AAT用户输入交易类型字段
     * @param userType
     * @return
     */
    @Override
    public int setPureTransTypeValueForAAT(byte userType) {
        // The kernel's result is ignored, so this always returns 0.
        emvCore.setPureTransTypeValueForAAT(userType);
        return 0;
    }

    /**
     * 设置内核接触AAC
     *
     * @return 转换后的结果码
     */
    @Override
    public int setContactAAC() {
        // The kernel result goes through mapResultCode, so for example native 1 becomes 0 and
        // unlisted codes become -1.
        int ret = emvCore.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", ret);
        return mapResultCode(ret, false, false);
    }

    /**
     * 支持单AID选择(非接)
     *
     * @param selAidLen
     * @param selAid
     * @return
     */
    @Override
    public int contactlessSetAidFirstSelect(byte selAidLen, byte[] selAid) {
        // Both the declared length and the array must be at least 5 bytes.
        if (selAidLen < 5 || selAid == null || selAid.length < 5) {
            return -2;
        }
        return emvCore.selectAidFirst(selAidLen, selAid);
    }

    /**
     * Kernel codes 0 to 10 map to the listed CVM results; any other value also becomes
     * EMV_CVMR_NA.
     */
    private EmvCvmResultEnum mapCvmResult() {
        EmvCvmResultEnum emvCvmResultEnum;
        switch (emvCore.getEmvContactlessCvmResult()) {
            case 0:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
            case 1:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NOCVM;
                break;
            case 2:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SIGNATURE;
                break;
            case 3:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_ONLINEPIN;
                break;
            case 4:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CONFVERIFIED;
                break;
            case 5:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CDCVM;
                break;
            case 6:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 7:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 8:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 9:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 10:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SKIP_CVM;
                break;
            default:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
        }
        LogUtils.debug("getEmvContactlessCvmResultEnum {}", emvCvmResultEnum);
        return emvCvmResultEnum;
    }

    /**
     * Converts the API configuration into the kernel's EmvTransData; optional fields are set only
     * when given, and numeric strings are zero-padded on the left to their fixed widths.
     */
    private EmvTransData buildTransData(EmvTransConfigurationEntity emvTransConfigurationEntity) {
        EmvTransData emvTransData = new EmvTransData();
        // With a null flow type procType keeps EmvTransData's default; otherwise any type other
        // than the two listed is sent as 0x00.
        if (emvTransConfigurationEntity.getEmvProcessFlowEnum() != null) {
            switch (emvTransConfigurationEntity.getEmvProcessFlowEnum()) {
                case EMV_PROCESS_FLOW_STANDARD:
                    emvTransData.procType = 0x00;
                    break;
                case EMV_PROCESS_FLOW_READ_APPDATA:
                    emvTransData.procType = 0x01;
                    break;
                default:
                    emvTransData.procType = 0x00;
                    break;
            }
        }
        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getTraceNo())) {
            // The trace number is padded to 8 hex characters and packed into 4 bytes: "123"
            // becomes "00000123", bytes 00 00 01 23.
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(padLeft(emvTransConfigurationEntity.getTraceNo(), 8, '0'));
        }
        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getTransAmount())) {
            // The amount is sent as 12 ASCII digits, not packed bytes, and the same padded string
            // is kept in transAmount for the no-CVM check.
            emvTransData.transAmt = padLeft(emvTransConfigurationEntity.getTransAmount(), 12, '0').getBytes();
            transAmount = padLeft(emvTransConfigurationEntity.getTransAmount(), 12, '0');
        }
        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getCashbackAmount())) {
            emvTransData.cashbackAmt = padLeft(emvTransConfigurationEntity.getCashbackAmount(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getTransDate())) {
            // Date and time are padded to 6 characters and packed into 3 bytes each.
            emvTransData.transDate = ByteUtils.hexString2ByteArray(padLeft(emvTransConfigurationEntity.getTransDate(), 6, '0'));
        }
        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(padLeft(emvTransConfigurationEntity.getTransTime(), 6, '0'));
        }
        if (emvTransConfigurationEntity.getMerName() != null) {
            // The merchant name is cut to at most 40 bytes.
            int nameLen = Math.min(emvTransConfigurationEntity.getMerName().length, 40);
            emvTransData.merName = Arrays.copyOfRange(emvTransConfigurationEntity.getMerName(), 0, nameLen);
        }
        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getMerId())) {
            // Merchant ID, terminal ID, country and currency codes are sent as ASCII after padding
            // to 15, 8, 3 and 3 characters.
            emvTransData.merId = padLeft(emvTransConfigurationEntity.getMerId(), 15, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getTermId())) {
            emvTransData.termId = padLeft(emvTransConfigurationEntity.getTermId(), 8, '0').getBytes();
        }

        emvTransData.b9C = emvTransConfigurationEntity.getEmvTransType();
        emvTransData.isSupportEC = 0x00;
        // The entry mode is sent as its ordinal, so getEmvEntryModeEnum must not be null here.
        emvTransData.channelType = (byte) emvTransConfigurationEntity.getEmvEntryModeEnum().ordinal();
        emvTransData.isForceOnline = (byte) (emvTransConfigurationEntity.isContactForceOnline() ? 0x01 : 0x00);
        emvTransData.isDefaultEC = 0x00;
        // These defaults hold for any transaction without UnionPay data; with it,
        // supportQpassTypes is changed to -1 below.
        emvTransData.supportQpassTypes = 0x00;

        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getCountryCode())) {
            emvTransData.countryCode = padLeft(emvTransConfigurationEntity.getCountryCode(), 3, '0').getBytes();
        }

        if (!TextUtils.isEmpty(emvTransConfigurationEntity.getCurrencyCode())) {
            emvTransData.currencyCode = padLeft(emvTransConfigurationEntity.getCurrencyCode(), 3, '0').getBytes();
        }


        UnionPayTransDataEntity unionPayTransDataEntity = emvTransConfigurationEntity.getUnionPayTransDataEntity();
        if (unionPayTransDataEntity != null) {
            emvTransData.isQpbocForceOnline = (byte) (unionPayTransDataEntity.isForceOnline() ? 1 : 0);
            emvTransData.isSupportCDCVM = (byte) (unionPayTransDataEntity.isSupportCDCVM() ? 1 : 0);
            emvTransData.isSupportQpassFreePwd = 0;

            emvTransData.supportQpassTypes = -1;
            emvTransData.isQpbocForGlobal = (byte) (unionPayTransDataEntity.isQpbocForGlobal() ? 1 : 0);

            // This flag and the limit are read later by isNoCvmRequired, not sent in EmvTransData.
            unionPayQpsSupported = unionPayTransDataEntity.isSupportContactlessQps();
            if (!TextUtils.isEmpty(unionPayTransDataEntity.getContactlessQpsLimit())) {
                // Only a non-empty limit replaces the twelve-zero default set by emvProcess.
                unionPayQpsLimit = padLeft(unionPayTransDataEntity.getContactlessQpsLimit(), 12, '0');
            }
        }


        MasterCardTransDataEntity masterCardTransDataEntity = emvTransConfigurationEntity.getMasterCardTransDataEntity();
        if (masterCardTransDataEntity != null) {
            // Contact QPS flag and limit are sent only when the entity is present; the limit is 12
            // ASCII digits.
            emvTransData.isSupportMasterContactQPS = (byte) (masterCardTransDataEntity.isSupportContactQPS() ? 1 : 0);
            if (!TextUtils.isEmpty(masterCardTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.masterContactNoCvmLimit = padLeft(masterCardTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }


        VisaTransDataEntity visaTransDataEntity = emvTransConfigurationEntity.getVisaTransDataEntity();
        if (visaTransDataEntity != null) {
            emvTransData.isSupportVisaContactQPS = (byte) (visaTransDataEntity.isSupportContactQPS() ? 1 : 0);
            if (!TextUtils.isEmpty(visaTransDataEntity.getContactNoCvmLimit())) {
                emvTransData.visaContactNoCvmLimit = padLeft(visaTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }

        AmexTransDataEntity amexTransDataEntity = emvTransConfigurationEntity.getAmexTransDataEntity();
        if (amexTransDataEntity != null) {
            // Only this one flag comes from the Amex data.
            emvTransData.isExpressPaySeePhoneTapCardAgain = (byte) (amexTransDataEntity.isExpressPaySeePhoneTapCardAgain() ? 1 : 0);
        }

        // Always set, as 1 or 0, whatever else is configured.
        emvTransData.isContactlessSupportSelectApp = (byte) (emvTransConfigurationEntity.isContactlessSupportSelectApp() ? 1 : 0);

        return emvTransData;
    }

    /**
     * Pads on the left up to nLen and never shortens: padLeft("45", 6, '0') gives "000045", a
     * 13-character input with nLen 12 comes back unchanged, and null gives nLen pad characters.
     */
    private String padLeft(String string, int nLen, char cPadChar) {
        if (string != null && string.length() >= nLen) {
            return string;
        } else {
            StringBuilder strBuilder = new StringBuilder(string == null ? "" : string);
            while (strBuilder.length() < nLen) {
                strBuilder.insert(0, cPadChar);
            }
            return strBuilder.toString();
        }
    }

    /**
     * Reads 5F34 from the kernel and returns it as uppercase hex, or null when absent.
     */
    private String getCsn() {
        byte[] csn = getTlv(new byte[]{(byte) 0x5F, (byte) 0x34}, EmvDataSourceEnum.FROM_KERNEL);
        if (csn == null) {
            return null;
        } else {
            return ByteUtils.byteArray2HexString(csn).toUpperCase();
        }
    }

    /**
     * Reads track 2 from tag 57, falling back to 9F6B, and drops a trailing F pad nibble:
     * "12345D2F" becomes "12345D2"; null when neither tag is present.
     */
    private String getTrack2() {
        byte[] tk2 = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        String tk2Str;
        if (tk2 != null) {
            tk2Str = ByteUtils.byteArray2HexString(tk2).toUpperCase();
            if (tk2Str.endsWith("F")) {
                tk2Str = tk2Str.substring(0, (tk2Str.length() - 1));
            }
        } else {
            //paypass MSD
            tk2 = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
            // The fallback value is cleaned the same way as the tag 57 value.
            if (tk2 != null) {
                LogUtils.info("call getTk2Ex PAYPASS MSD");
                tk2Str = ByteUtils.byteArray2HexString(tk2).toUpperCase();
                if (tk2Str.endsWith("F")) {
                    tk2Str = tk2Str.substring(0, (tk2Str.length() - 1));
                }
            } else {
                tk2Str = null;
            }
        }
        return tk2Str;
    }

    /**
     * Only for contactless MSD transactions, the track is taken from a scheme-specific tag chosen
     * by the AID prefix; in every other case, or when that tag is missing, it falls back to tag
     * 57.
     */
    private String getTrack2Ex() {
        LogUtils.info("call getTk2Ex");
        if (contactless && getEmvContactlessMode() == EmvModeEnum.MSD) {
            byte[] aid = getTlv(new byte[]{(byte) 0x4f}, EmvDataSourceEnum.FROM_KERNEL);
            if (aid != null) {
                // AIDs containing A000000004 take 9F6B, cleaned like tag 57.
                if (ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000004")) {
                    //paypass MSD
                    aid = getTlv(ByteUtils.hexString2ByteArray("9f6b"), EmvDataSourceEnum.FROM_KERNEL);
                    if (aid != null) {
                        LogUtils.info("call getTk2Ex PAYPASS MSD");
                        String paypassMsdTk2;
                        paypassMsdTk2 = ByteUtils.byteArray2HexString(aid).toUpperCase();
                        if (paypassMsdTk2.endsWith("F")) {
                            paypassMsdTk2 = paypassMsdTk2.substring(0, (paypassMsdTk2.length() - 1));
                        }
                        return paypassMsdTk2;
                    }
                } else if (ByteUtils.byteArray2HexString(aid).toUpperCase().contains("A000000025")) {
                    // AIDs containing A000000025 take DF812B, which is read as text rather than
                    // hex.
                    aid = getTlv(ByteUtils.hexString2ByteArray("df812b"), EmvDataSourceEnum.FROM_KERNEL);
                    if (aid != null) {
                        LogUtils.info("call getTk2Ex EXPRESSPAY MSD");
                        String expressPayMsdTk2;
                        expressPayMsdTk2 = new String(aid).toUpperCase();
                        // Track sentinels are removed and the separator becomes D: ";123=456?"
                        // turns into "123D456".
                        expressPayMsdTk2 = expressPayMsdTk2.replace(";", "");
                        expressPayMsdTk2 = expressPayMsdTk2.replace("?", "");
                        expressPayMsdTk2 = expressPayMsdTk2.replace("=", "D");
                        if (expressPayMsdTk2.endsWith("F")) {
                            expressPayMsdTk2 = expressPayMsdTk2.substring(0, (expressPayMsdTk2.length() - 1));
                        }
                        return expressPayMsdTk2;
                    }
                }
            }
        }
        // Unlike getTrack2, there is no 9F6B fallback on this path.
        byte[] tk2 = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        String tk2Str = null;
        if (tk2 != null) {
            tk2Str = ByteUtils.byteArray2HexString(tk2).toUpperCase();
            if (tk2Str.endsWith("F")) {
                tk2Str = tk2Str.substring(0, (tk2Str.length() - 1));
            }
        }
        return tk2Str;
    }

    /**
     * Maps a native kernel result to the API result code; unlisted values become -1, and each
     * mapping is logged.
     */
    private int mapResultCode(int nativeCode, boolean isMagCardHolderVerified, boolean needPrintTransRecord) {
        int bizCode;
        switch (nativeCode) {
            case -401:
                bizCode = -8031;
                break;
            case -331:
                bizCode = -8030;
                break;
            case -326:
            // These native codes, and 202, 210, 214 and 302 further down, all count as success
            // with 0.
            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 304:
                bizCode = 0;
                break;
            case -325:
            case -242:
            case -109:
                bizCode = -8027;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                bizCode = -8025;
                break;
            case -319:
            case -223:
                bizCode = -8001;
                break;
            case -316:
            case -215:
                bizCode = -8024;
                break;
            case -315:
            case -214:
                bizCode = -8013;
                break;
            case -314:
            case -213:
                bizCode = -8014;
                break;
            case -313:
            case -212:
                bizCode = -8029;
                break;
            case -312:
            case -211:
                bizCode = -8010;
                break;
            case -311:
            case -210:
                bizCode = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                bizCode = -8021;
                break;
            case -308:
            case -207:
                bizCode = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                bizCode = -8009;
                break;
            case -303:
            case -221:
                bizCode = -8028;
                break;
            case -231:
                bizCode = -8015;
                break;
            case -225:
                bizCode = -8017;
                break;
            case -224:
                bizCode = -8016;
                break;
            // The flags matter only in this case: needPrintTransRecord overrides the other flag
            // and gives -8002; otherwise the result is -8006 or -8007.
            case 201:
            case 211:
            case 301:
                bizCode = isMagCardHolderVerified ? -8006 : -8007;
                if (needPrintTransRecord) {
                    bizCode = -8002;
                }
                break;
            case 202:
            case 210:
            case 214:
            case 302:
                bizCode = 0;
                break;
            // The only source of -8019, which emvProcess treats as a request to go online.
            case 203:
            case 303:
                bizCode = -8019;
                break;
            default:
                bizCode = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", nativeCode, bizCode);
        return bizCode;
    }

    /**
     * Switches off only the slot of the current transaction, chosen by contactless, and clears its
     * active flag in CardSlotManager so that powerOnCard will power it up again.
     */
    private void powerOffCard() {
        if (contactless) {
            LogUtils.debug("非接卡槽关闭");
            if (readerType == ReaderTypeEnum.OUTER) {
                cardReader.powerOff();
            } else {
                // The RF field is shut down by remove, power-off and close in that order.
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            CardSlotManager.getInstance().setSlotActive(CardSlotTypeEnum.RF, false);
        } else {
            // Contact card slot 0 is powered off and closed.
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CardSlotManager.getInstance().setSlotActive(CardSlotTypeEnum.ICC1, false);
        }
    }


    /**
     * Powers up only the slot of the current transaction, and only when CardSlotManager marks it
     * inactive; it returns true when the slot was already active or the Ddi call returned 0.
     */
    private boolean powerOnCard() {
        // Stays 0 when the slot is already active, so that case counts as success.
        int ret = 0;
        if (contactless) {
            if (!CardSlotManager.getInstance().isSlotActive(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                // Only a return of 0 marks the slot active; on failure the flag stays false and
                // the next call tries again.
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("激活{}", ret == 0 ? "成功" : "失败");
                if (ret == 0) {
                    CardSlotManager.getInstance().setSlotActive(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("卡片已激活");
            }
        } else {
            if (!CardSlotManager.getInstance().isSlotActive(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                // Contact slot 0 is powered with a fresh 64-byte buffer.
                ret = Ddi.ddi_iccpsam_poweron(0, new byte[64]);
                LogUtils.debug("上电{}", ret == 0 ? "成功" : "失败");
                if (ret == 0) {
                    CardSlotManager.getInstance().setSlotActive(CardSlotTypeEnum.ICC1, true);
                }
            }
        }

        return ret == 0;
    }

    // checks bit 0x40 of TVR byte 5 and bit 0x10 of TSI byte 1
    private boolean isTransactionApproved() {
        // Both tags come from the kernel store; the TSI is read only when the TVR bit is set, and
        // a missing tag of either kind gives false.
        boolean isApproved = false;

        byte[] tvr = emvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (tvr != null && 0x40 == (tvr[4] & 0x40)) {
            isApproved = true;
        }
        if (isApproved) {
            byte[] tsi = emvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            isApproved = tsi != null && 0x10 == (tsi[0] & 0x10);
        }
        return isApproved;
    }

    /**
     * Central routing of kernel events; the listener is passed in rather than read from the field.
     */
    private void dispatchEvent(EventData eventData, OnEmvProcessListener2 processListener) {
        // A null listener, as after emvProcessAbort, drops the event without touching the kernel
        // or the card.
        if (processListener == null) {
            return;
        }

        // Once cancelled, any event, including PROCESS_FINISH with its own code, is replaced by
        // onFinish(-8020, null), after which user tags are reset and the card is powered off.
        if (cancelled) { //已取消
            emvCore.initUserSetTag();
            processListener.onFinish(-8020, null);
            powerOffCard();
            return;
        }
        switch (eventData.event) {
            // The EC switch and certificate checks are answered here with true and never reach the
            // listener.
            case CONFIRM_EC_SWITCH:
                LogUtils.info("call onSetConfirmEcSwitchResponse");
                emvCore.onSetConfirmEcSwitchResponse(true);
                break;
            case SELECT_APP:
                processListener.onSelApp(eventData.appNames, eventData.candidates, eventData.firstSelect);
                break;
            case CONFIRM_CARD_NO:
                processListener.onConfirmCardNo(eventData.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                processListener.onCardHolderInputPin(eventData.plainPin, eventData.pinTryCount);
                break;
            case CONFIRM_CERT:
                LogUtils.info("call onSetCertVerifyResponse");
                emvCore.onSetCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                processListener.onOnlineProc();
                break;
            // The RF field is switched off before the listener is asked, and
            // onSetContactlessTapCardResponse powers it on again.
            case READ_CARD_AGAIN:
                powerOffCard();
                processListener.onContactlessTapCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                processListener.onTransInitBeforeGPO();
                break;
            // Ending a transaction resets the kernel's user tags, reports the result and then
            // powers the card off, in that order.
            case PROCESS_FINISH:
                emvCore.initUserSetTag();

                processListener.onFinish(eventData.resultCode, eventData.processResult);
                powerOffCard();
                break;
            case PROMPT:
                PromptEnum promptEnum = null;
                // Prompts 0 to 3 map to the four PromptEnum values; any other number reaches the
                // listener as null.
                switch (eventData.prompt) {
                    case 0:
                        promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 1:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                    default:
                        break;
                }
                processListener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                processListener.onRemoveCard();
                break;
            default:
                break;
        }
    }
}
