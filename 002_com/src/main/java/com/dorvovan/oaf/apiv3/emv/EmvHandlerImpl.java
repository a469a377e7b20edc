/*
 * Adapts the native EMV level-2 kernel to the EmvHandler interface: card transactions,
 * electronic-cash balance and log reads, and the kernel's AID, CAPK, DRL and TLV stores. Flow
 * calls post a job to one background Handler thread. That job powers the card slot, runs
 * emvProcessFlow1 with l2Listener and maps the kernel code through mapResultCode. Kernel callbacks
 * become EventPayload objects that dispatchEvent hands to the caller's OnEmvProcessListener.
 * Answers return through the onSet...Response methods, and an online request ends in
 * onSetOnlineProcResponse running emvProcessFlow2. Per-transaction fields such as cancelled,
 * isPicc, processListener and transAmount link these steps, and a finish delivered to a listener
 * also releases the card.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.EmvL2;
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
 * 负责实现emv相关功能
 */

class EmvHandlerImpl implements EmvHandler {

    /**
     * Kernel singleton taken from EmvL2.getInstance in the private constructor. Every kernel call
     * in this class, including the parameter-store methods, goes through this one reference.
     */
    private EmvL2 emvL2;

    /**
     * Looper of the "EmvThread" HandlerThread. Runnables run one at a time in posting order, so
     * init and the parameter path queued by the constructors run before any flow that is posted
     * later.
     */
    private final Handler workHandler;
    private final String logTag = "EmvService";
    /**
     * Set to true by emvProcessCancel and emvProcessForceCancel from the caller's thread. Cleared
     * at the start of each posted flow. Every l2Listener callback and dispatchEvent check it, and
     * a true value turns any pending event into a -8020 finish.
     */
    private boolean cancelled;
    /* 记录统一流程时，通道信息 */
    private boolean isPicc;
    /* 记录终端是否支持电子现金 */
    private boolean supportEc;
    /* 记录交易金额 */
    private String transAmount;
    /* 记录银联QPS上限 */
    private String unionPayQpsLimit = "000000000000";
    /* 记录是否支持银联QPS */
    private boolean isSupportUnionPayQps = false;
    /* 记录事件回调监听 */
    private OnEmvProcessListener processListener;
    /**
     * Set only by initReader and null until then. When it is OUTER, releaseCard powers off a
     * contactless card through outerReader instead of the Ddi RF calls.
     */
    private ReaderTypeEnum readerType;
    /**
     * Replaced by a new instance on each initReader call, whatever the reader type. It carries
     * APDUs for the kernel's external-device callback and is powered off in releaseCard.
     */
    private ExternalReader outerReader;
    /**
     * Assigned only by the public constructor. The posted path job reads it to find the
     * application's files directory.
     */
    private Context context;

    /* 事件回调内核监听 */
    private EmvL2.OnEmvL2Listener l2Listener = new EmvL2.OnEmvL2Listener() {

        // Each kernel callback follows one pattern. If the flow is cancelled, it answers the
        // kernel at once with a refusing value so the kernel can finish. Otherwise it packs the
        // request into an EventPayload for dispatchEvent, and the caller later replies through the
        // matching onSet...Response method. Here a null amount is the refusal.
        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (cancelled) {
                emvL2.onSetRequestAmountResponse(null);
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.REQUEST_AMOUNT;
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onSelApp(AppInfo pAppinfo) {
            LogUtils.info("");
            if (cancelled) {
                // -1 is passed as the application index, the same value emvProcessCancel sends to
                // decline selection.
                emvL2.onSetSelAppResponse(-1);
                return;
            }
            // Copies each kernel CandidateAppInfo into a CandidateAppInfoEntity in the kernel's
            // list order. This keeps the listener free of kernel types while the positions stay
            // aligned with appNames.
            List<CandidateAppInfoEntity> candidateApps = new ArrayList<>();
            for (CandidateAppInfo appInfo : pAppinfo.getAppInfoList()) {
                CandidateAppInfoEntity app = new CandidateAppInfoEntity();
                app.aid = appInfo.getAid();
                app.icti = appInfo.getIcti();
                app.langPrefer = appInfo.getLangPrefer();
                app.priority = appInfo.getPriority();
                app.preferName = appInfo.getPreferName();
                candidateApps.add(app);
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.SELECT_APP;
            payload.appNames = pAppinfo.getAppNameList();
            payload.candidateApps = candidateApps;
            // Tells the listener whether this is the first selection round or a repeat after an
            // earlier choice was not accepted.
            payload.firstSelect = pAppinfo.isFirstSelect();
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (cancelled) {
                // Declines the electronic-cash switch so the kernel does not wait for the
                // listener.
                emvL2.onSetConfirmEcSwitchResponse(false);
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.CONFIRM_EC_SWITCH;
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo pCardinfo) {
            LogUtils.info("call onConfirmCardNo");
            if (cancelled) {
                emvL2.onSetConfirmCardNoResponse(false);
                return;
            }
            // CardInfoEntity fields are filled by reflection, each one made accessible and then
            // locked again. If a field is missing or cannot be set, the exception is only printed,
            // and no CONFIRM_CARD_NO event reaches the listener.
            try {
                CardInfoEntity cardInfo = new CardInfoEntity();
                Field drlIdxField = CardInfoEntity.class.getDeclaredField("cardNo");
                drlIdxField.setAccessible(true);
                // The card number comes straight from the kernel callback, not from the track
                // data.
                drlIdxField.set(cardInfo, pCardinfo.getCardNo());
                drlIdxField.setAccessible(false);
                // Read once from kernel tag 0x57 and reused below for the service code and expiry
                // date. It is null when the kernel holds no track 2 value.
                String track2Data = getTrack2Data();
                drlIdxField = CardInfoEntity.class.getDeclaredField("");
                drlIdxField.setAccessible(true);
                drlIdxField.set(cardInfo, track2Data);
                drlIdxField.setAccessible(false);
                drlIdxField = CardInfoEntity.class.getDeclaredField("");
                drlIdxField.setAccessible(true);
                drlIdxField.set(cardInfo, getKernelTlvHex());
                drlIdxField.setAccessible(false);
                drlIdxField = CardInfoEntity.class.getDeclaredField("serviceCode");
                drlIdxField.setAccessible(true);
                // Service code and expiry are parsed by CardDataParser from the same track 2
                // string, so both depend on getTrack2Data returning a value.
                drlIdxField.set(cardInfo, CardDataParser.getServiceCode(track2Data));
                drlIdxField.setAccessible(false);
                drlIdxField = CardInfoEntity.class.getDeclaredField("expiredDate");
                drlIdxField.setAccessible(true);
                drlIdxField.set(cardInfo, CardDataParser.getExpiredDate(track2Data));
                drlIdxField.setAccessible(false);
                drlIdxField = CardInfoEntity.class.getDeclaredField("");
                drlIdxField.setAccessible(true);
                drlIdxField.set(cardInfo, true);
                drlIdxField.setAccessible(false);

                EventPayload payload = new EventPayload();
                payload.event = LocalEvent.CONFIRM_CARD_NO;
                payload.cardInfo = cardInfo;
                dispatchEvent(payload, processListener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo pInputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (cancelled) {
                // Refuses PIN entry without bypass when the flow is cancelled.
                emvL2.onSetPinInputResponse(false, false);
                return;
            }
            // Checked before the listener is asked. When canSkipCvm approves a contactless card,
            // the kernel gets (true, true) directly and the listener never sees a PIN request.
            if (canSkipCvm()) {
                emvL2.onSetPinInputResponse(true, true);
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.REQUEST_INPUT_PIN;
            // pinBypass is true only when getIccEncryptWay() returns 0. For example, 0 gives true
            // and 1 gives false.
            payload.pinBypass = pInputPwdInfo.getIccEncryptWay() == 0;
            // Passes the card's remaining PIN tries on unchanged so the caller can show them.
            payload.pinTryCount = pInputPwdInfo.getPinTryCount();
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onCertVerify(CerInfo pCerInfo) {
            LogUtils.info("call onCertVerify");
            if (cancelled) {
                emvL2.onSetCertVerifyResponse(false);
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.CONFIRM_CERT;
            // The certificate name and number are forwarded for the caller to confirm. The reply
            // goes through onSetCertVerifyResponse.
            payload.certName = pCerInfo.getCerName();
            payload.certNo = pCerInfo.getCerNo();
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo pReadCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (cancelled) {
                emvL2.onSetReadCardAgainResponse(false);
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.READ_CARD_AGAIN;
            // dispatchEvent powers the card down before asking the listener, and
            // onSetReadCardAgainResponse powers it up again before answering the kernel.
            payload.readCardMode = pReadCardAgainInfo.getMode();
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (cancelled) {
                // Declines continuing after the final application selection when the flow is
                // cancelled.
                emvL2.onSetAfterFinalSelectedAppResponse(false);
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onPrompt(int pPromptid) {
            LogUtils.info("call onPrompt");
            if (cancelled) {
                emvL2.onSetPromptResponse(false);
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.PROMPT;
            // The raw kernel prompt id is kept here. dispatchEvent turns ids 0 to 3 into
            // PromptEnum values.
            payload.promptCode = pPromptid;
            dispatchEvent(payload, processListener);
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (cancelled) {
                // The remove-card answer carries no value, so the cancelled path and the normal
                // reply look the same to the kernel.
                emvL2.onSetRemoveCardResponse();
                return;
            }
            EventPayload payload = new EventPayload();
            payload.event = LocalEvent.REMOVE_CARD;
            dispatchEvent(payload, processListener);
        }

    };

    /**
     * Runs only through the public constructor. Starts "EmvThread" at priority -10, which favours
     * it over the default 0, and queues emvL2.init as the thread's first job. Every later job
     * therefore runs after kernel initialisation.
     */
    private EmvHandlerImpl() {
        this.emvL2 = EmvL2.getInstance();
        HandlerThread handlerThread = new HandlerThread("EmvThread", -10);
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                emvL2.init();
            }
        });
    }

    /**
     * this() has already queued init before appId is checked, so an empty appId throws after the
     * worker thread is started. A valid appId queues a second job that tells the kernel where its
     * parameter directory is.
     */
    EmvHandlerImpl(final Context context, final String appId) {
        this();
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId can not be empty");
        }
        this.context = context;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    String appPath = context.getFilesDir().getAbsolutePath() + File.separator
                            + "" + File.separator + "common" + File.separator;
                    emvL2.setAppId(appPath);
                    LogUtils.debug("emv param path {}", appPath);
                } else if (appId.contains(File.separator)) {
                    emvL2.setAppId(appId);
                    LogUtils.debug("emv param path {}", appId);
                } else {
                    // Any other appId names a directory under the app's files directory. The
                    // matching directory on external storage is only its source.
                    String appPath = context.getFilesDir().getAbsolutePath() + File.separator + "" + File.separator + appId + File.separator;
                    String publicPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "" + File.separator + appId + File.separator;
                    // When the external directory exists, it is moved into the private directory
                    // before the kernel is pointed there. Later starts then find the parameters
                    // already in app storage.
                    if (FileUtils.isFileExists(publicPath)) {
                        // 将公共目录下的参数目录移到应用目录
                        FileUtils.moveDir(publicPath, appPath);
                    }
                    emvL2.setAppId(appPath);
                    LogUtils.debug("emv param path {}", appPath);
                }
            }
        });
    }

    /**
     * The single path from events to the caller. A null listener drops the event silently, as
     * after emvProcessForceCancel clears it. When cancelled, any event type becomes
     * onFinish(-8020, null), and the card is released. Otherwise each LocalEvent calls the
     * matching listener method.
     */
    private void dispatchEvent(final EventPayload payload, final OnEmvProcessListener listener) {
        if (listener == null) {
            return;
        }

        if (cancelled) {
            // initUserSetTag is called on the cancel path as well as on a normal finish, so both
            // ends of a flow leave the kernel in the same state.
            emvL2.initUserSetTag();
            listener.onFinish(-8020, null);
            releaseCard();
            return;
        }

        switch (payload.event) {
            case REQUEST_AMOUNT:
                listener.onRequestAmount();
                break;
            case SELECT_APP:
                listener.onSelApp(payload.appNames, payload.candidateApps, payload.firstSelect);
                break;
            case CONFIRM_EC_SWITCH:
                listener.onConfirmEcSwitch();
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(payload.cardInfo);
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(payload.pinBypass, payload.pinTryCount);
                break;
            case CONFIRM_CERT:
                listener.onCertVerify(payload.certName, payload.certNo);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            // The card is released before the listener is asked to present it again.
            case READ_CARD_AGAIN:
                releaseCard();
                listener.onReadCardAgain();
                break;
            case AFTER_FINAL_SELECTED_APP:
                listener.onAfterFinalSelectedApp();
                break;
            // initUserSetTag runs before the result is reported, and the card is released only
            // after onFinish returns, so the card stays powered while the listener handles the
            // result.
            case PROCESS_FINISH:
                emvL2.initUserSetTag();
                listener.onFinish(payload.resultCode, payload.result);
                releaseCard();
                break;
            case PROMPT:
                // Ids 0 to 3 map to the four PromptEnum values. For example, promptCode 2 gives
                // OFFLINE_PIN_CORRECT, and any other id, such as 7, reaches onPrompt as null.
                PromptEnum promptEnum = null;
                switch (payload.promptCode) {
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
                }
                listener.onPrompt(promptEnum);
                break;
            case REMOVE_CARD:
                listener.onRemoveCard();
                break;
        }
    }

    /**
     * Reads tag 0x57 from the kernel's data, not the card's, and returns its uppercase hex. It
     * returns null when getTlv finds nothing.
     */
    private String getTrack2Data() {
        byte[] tlv = getTlv(new byte[]{0x57}, EmvDataSourceEnum.FROM_KERNEL);
        String data = null;
        if (tlv != null) {
            data = ByteUtils.byteArray2HexString(tlv).toUpperCase();
            if (data.endsWith("")) {
                data = data.substring(0, data.length() - 1);
            }
        }
        return data;
    }

    private String getKernelTlvHex() {
        byte[] data = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        return data == null ? null : ByteUtils.byteArray2HexString(data).toUpperCase();
    }

    /**
     * One flat carrier for every LocalEvent. Only the fields that dispatchEvent reads for the
     * chosen event are set, and the rest keep Java defaults.
     */
    private static class EventPayload {
        LocalEvent event;
        List<String> appNames;
        List<CandidateAppInfoEntity> candidateApps;
        boolean firstSelect;
        CardInfoEntity cardInfo;
        boolean pinBypass;
        int pinTryCount;
        String certName;
        String certNo;
        int resultCode;
        byte readCardMode;
        int promptCode;
        EmvProcessResultEntity result;
    }

    /**
     * Events that dispatchEvent switches on. Most come from l2Listener callbacks, while
     * REQUEST_ONLINE and PROCESS_FINISH are raised by this class after emvProcessFlow1 or
     * emvProcessFlow2 returns.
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

    /**
     * Powers the slot chosen by isPicc: RF for contactless, ICC1 for contact. If CardSlotManager
     * already marks the slot powered, it counts as success without touching hardware. Otherwise
     * the Ddi call runs, and the slot is marked powered only when that call returns 0.
     */
    private boolean activateCard() {
        int activated = -1;
        String activateTip = "";
        String activeResultTip = "";
        if (isPicc) {
            //非接逻辑
            //1.检测是否已经激活非接模块
            if (!CardSlotManager.getInstance().isPowered(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                // A return of 0 means the RF field activated a card. Any other value leaves the
                // slot marked unpowered so the next call tries again.
                activated = Ddi.ddi_rf_activate();
                activeResultTip = (activated == 0 ? activateTip : "");
                LogUtils.debug("", activeResultTip);
                LogUtils.debug("ddi_rf_activate{}", activated);

                if (activated == 0) {
                    CardSlotManager.getInstance().setPowered(CardSlotTypeEnum.RF, true);
                }
            } else {
                //已激活
                activated = 0;
                LogUtils.debug("");
            }
        } else {
            //接触模块逻辑
            //1.检测是否已经上电
            if (!CardSlotManager.getInstance().isPowered(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                //2.未上电，则自动上电
                activated = Ddi.ddi_iccpsam_poweron(0, new byte[64]);
                if (activated == 0) {
                    activeResultTip = activateTip;
                } else {
                    activeResultTip = "";
                }
                LogUtils.debug("", activeResultTip);
                LogUtils.debug("", activated);
                if (activated == 0) {
                    CardSlotManager.getInstance().setPowered(CardSlotTypeEnum.ICC1, true);
                }
            } else {
                //已上电
                activated = 0;
            }
        }
        // True only when the activation code is 0, including the already-powered case where it is
        // set to 0 directly.
        return activated != 0 ? false : true;
    }

    /**
     * Undoes activateCard for the channel in isPicc and marks that slot unpowered so the next
     * activateCard powers it again. A contactless card on an OUTER reader is powered off through
     * outerReader. Otherwise the RF module is told to remove, power off and close, in that order.
     * The contact path powers off and closes slot 0.
     */
    private void releaseCard() {
        if (isPicc) {
            LogUtils.debug("");
            if (readerType == ReaderTypeEnum.OUTER) {
                outerReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            CardSlotManager.getInstance().setPowered(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            CardSlotManager.getInstance().setPowered(CardSlotTypeEnum.ICC1, false);
        }
    }

    /**
     * Returns -2 at once for a null listener or transData. Otherwise it queues the flow and
     * returns 0 before any card work; every outcome then reaches the listener. The job first
     * resets cancelled, the QPS settings and transAmount so values from an earlier transaction
     * cannot affect canSkipCvm.
     */
    @Override
    public int emvProcess(final EmvTransDataEntity transData, final OnEmvProcessListener listener) {
        LogUtils.info("call emvProcess");

        if (listener == null || transData == null) {
            return -2;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                processListener = listener;
                cancelled = false;
                isSupportUnionPayQps = false;
                unionPayQpsLimit = "000000000000";
                transAmount = null;
                // Only FROM_PICC counts as contactless. Every other channel uses the contact slot
                // in activateCard and releaseCard.
                isPicc = transData.getChannelType() == EmvChannelTypeEnum.FROM_PICC;
                supportEc = transData.isSupportEC();
                // Kept for mapResultCode, where a QPASS flow changes the meaning of kernel codes
                // 201, 211, 301, 203 and 303.
                final boolean isQpassTrans = transData.getProcType() == EmvTransFlowEnum.QPASS;
                // A card that cannot be powered ends the flow with -8014 before the kernel is
                // called.
                if (!activateCard()) {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = -8014;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                    return;
                }
                // 接触安全模块IC通道，设置超时为2分钟
                if (EmvChannelTypeEnum.FROM_ICC.equals(transData.getChannelType())) {
                    Ddi.ddi_sys_set_timeout(120000);
                }
                // toKernelTransData runs as the argument, before the flow starts. It stores
                // transAmount and the QPS limit that canSkipCvm reads during the PIN callback. The
                // call returns only when the kernel's first phase ends.
                int rspCode = emvL2.emvProcessFlow1(toKernelTransData(transData), l2Listener);
                // 复位安全模块IC通道超时为30s
                if (EmvChannelTypeEnum.FROM_ICC.equals(transData.getChannelType())) {
                    // Restored right after emvProcessFlow1 returns, whatever the kernel code was.
                    Ddi.ddi_sys_set_timeout(30000);
                }
                rspCode = mapResultCode(rspCode, supportEc, isQpassTrans);
                // -8019 survives mapResultCode only for kernel codes 203 and 303, and then the
                // caller is asked to go online. For example, kernel 203 on a contact flow becomes
                // REQUEST_ONLINE, and the caller must answer with onSetOnlineProcResponse.
                if (rspCode == -8019) {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.REQUEST_ONLINE;
                    dispatchEvent(workResult, processListener);
                } else {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = rspCode;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                }
            }
        });
        return 0;
    }

    /**
     * Runs on the caller's thread. It raises the flag and gives every answerable kernel prompt a
     * refusing value, so whichever prompt the kernel waits on is released. processListener stays
     * set, so the next event becomes a -8020 finish through dispatchEvent.
     */
    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        cancelled = true;
        emvL2.onSetRequestAmountResponse(null);
        emvL2.onSetConfirmEcSwitchResponse(false);
        emvL2.onSetSelAppResponse(-1);
        emvL2.onSetConfirmCardNoResponse(false);
        emvL2.onSetPinInputResponse(false, false);
        emvL2.onSetCertVerifyResponse(false);
        emvL2.onSetReadCardAgainResponse(false);
    }

    /**
     * Does what emvProcessCancel does, and also clears processListener so dispatchEvent drops
     * every later event. It also calls emvProcessFlow2 with flag 0 and no host data, the same flag
     * onSetOnlineProcResponse sends for a non-zero status. This ends a flow that is waiting for
     * the online step.
     */
    @Override
    public void emvProcessForceCancel() {
        LogUtils.info("call emvProcessCancel");
        cancelled = true;
        processListener = null;
        emvL2.onSetRequestAmountResponse(null);
        emvL2.onSetConfirmEcSwitchResponse(false);
        emvL2.onSetSelAppResponse(-1);
        emvL2.onSetConfirmCardNoResponse(false);
        emvL2.onSetPinInputResponse(false, false);
        emvL2.emvProcessFlow2((byte) 0, null, null, null);
        emvL2.onSetCertVerifyResponse(false);
        emvL2.onSetReadCardAgainResponse(false);
    }

    /**
     * Only a null array is rejected, with -2. The kernel's return value is ignored, so any
     * non-null configuration reports 0.
     */
    @Override
    public int initTermConfig(byte[] pTermConfig) {
        LogUtils.info("call initTermConfig");
        if (pTermConfig == null) {
            return -2;
        }

        emvL2.setTerminalAttribute(pTermConfig, pTermConfig.length);
        return 0;
    }

    /**
     * Each element may be raw bytes, an AidEntity encoded by encodeAid, or a hex string. Any other
     * type returns -2, and a kernel result other than 1 returns -1. Processing stops at the first
     * failure, and elements already stored stay in the kernel.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aidParaList) {
        LogUtils.info("call setAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }

        byte[] aidByteArr;
        for (T aid : aidParaList) {
            if (aid instanceof byte[]) {
                aidByteArr = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                aidByteArr = ByteUtils.hexString2ByteArray(encodeAid((AidEntity) aid));
            } else if (aid instanceof String) {
                aidByteArr = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }

            if (emvL2.setAid(aidByteArr, aidByteArr.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Concatenates one TLV per AidEntity field in a fixed order and returns uppercase hex. Floor
     * limit and threshold become 4 bytes. For example, 5000 gives "1388", padded to "00001388",
     * which is bytes 00 00 13 88. The one-byte fields keep only the low byte after the cast, so
     * 0x101 is stored as 0x01.
     */
    private String encodeAid(AidEntity aidPara) {
        return (ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidPara.getAid())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidPara.getAsi()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidPara.getAppVerNum())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidPara.getTacDefault())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidPara.getTacOnline())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidPara.getTacDenial())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidPara.getFloorLimit()), 8, '0'))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(padLeft(Integer.toHexString((int) aidPara.getThreshold()), 8, '0'))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidPara.getMaxTargetPercent()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidPara.getTargetPercent()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(aidPara.getDDOL())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) aidPara.getOnlinePinCap()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidPara.getTransLimit()))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidPara.getContactlessCvmLimit()))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidPara.getContactlessTransLimit()))))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", aidPara.getContactlessFloorLimit()))))
        ).toUpperCase();
    }

    /**
     * Pads on the left up to nLen and never truncates, so a longer value comes back unchanged. A
     * null value is treated as empty. For example, ("123", 6, '0') gives "000123" and (null, 12,
     * '0') gives twelve zeros.
     */
    private String padLeft(String strValue, int nLen, char pad) {
        if (strValue != null && strValue.length() >= nLen) {
            return strValue;
        }
        StringBuilder result = new StringBuilder(strValue == null ? "" : strValue);
        while (result.length() < nLen) {
            result.insert(0, pad);
        }
        return result.toString();
    }

    /**
     * Converts each entity into a kernel DynamicReaderLimit and sends the whole array as set type
     * 1. Byte arrays are copied only up to the shorter of source and destination. The first RCP
     * byte packs six check flags from 0x80 down to 0x04 and always sets the low two bits. For
     * example, status check plus CVM limit check gives 0x80 | 0x08 | 0x03 = 0x8B.
     */
    @Override
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> pDrlInfoList) {
        if (pDrlInfoList == null || pDrlInfoList.size() == 0) {
            return -2;
        }
        int count = pDrlInfoList.size();
        DynamicReaderLimit[] arrayLimit = new DynamicReaderLimit[count];
        for (int i = 0; i < count; i++) {
            DynamicReaderLimitEntity para = pDrlInfoList.get(i);
            arrayLimit[i] = new DynamicReaderLimit();
            // The length byte records the full source length, even when the copy below is cut to
            // the kernel array's size.
            arrayLimit[i].appProgIDlen = (byte) para.getAppProgID().length;
            System.arraycopy(para.getAppProgID(), 0, arrayLimit[i].appProgID, 0, Math.min(para.getAppProgID().length, arrayLimit[i].appProgID.length));
            arrayLimit[i].paywaveRCP[0] |= (para.isStatusCheck() ? 0x80 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isAuthOfZeroCheck() ? 0x40 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isReaderContactlessTransLimitCheck() ? 0x10 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isReaderCVMReqLimitCheck() ? 0x08 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isReaderContactlessFloorLimitCheck() ? 0x04 : 0);
            arrayLimit[i].paywaveRCP[0] |= 0x03;

            System.arraycopy(para.getReaderContactlessTransLimit(), 0, arrayLimit[i].paywaveTransLimit, 0, Math.min(para.getReaderContactlessTransLimit().length, arrayLimit[i].paywaveTransLimit.length));
            System.arraycopy(para.getReaderCVMReqLimit(), 0, arrayLimit[i].paywaveCVMLimit, 0, Math.min(para.getReaderCVMReqLimit().length, arrayLimit[i].paywaveCVMLimit.length));
            System.arraycopy(para.getReaderContactlessFloorLimit(), 0, arrayLimit[i].paywaveFloorLimit, 0, Math.min(para.getReaderContactlessFloorLimit().length, arrayLimit[i].paywaveFloorLimit.length));
        }

        // The kernel reports success with 1. Any other value becomes -1, and nothing is retried.
        if (emvL2.setDrl(arrayLimit, 1) != 1) {
            return -1;
        }
        return 0;
    }

    /**
     * Builds the same DynamicReaderLimit layout and RCP bit packing as setDynamicReaderLimitList.
     * The only difference is that the array is sent to setDrl with type 2.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> pDrlInfoList) {
        if (pDrlInfoList == null || pDrlInfoList.size() == 0) {
            return -2;
        }
        int count = pDrlInfoList.size();
        DynamicReaderLimit[] arrayLimit = new DynamicReaderLimit[count];
        for (int i = 0; i < count; i++) {
            DynamicReaderLimitEntity para = pDrlInfoList.get(i);
            arrayLimit[i] = new DynamicReaderLimit();
            arrayLimit[i].appProgIDlen = (byte) para.getAppProgID().length;
            System.arraycopy(para.getAppProgID(), 0, arrayLimit[i].appProgID, 0,
                    Math.min(para.getAppProgID().length, arrayLimit[i].appProgID.length));
            arrayLimit[i].paywaveRCP[0] |= (para.isStatusCheck() ? 0x80 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isAuthOfZeroCheck() ? 0x40 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.getAuthOfZeroCheckOption() > 0 ? 0x20 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isReaderContactlessTransLimitCheck() ? 0x10 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isReaderCVMReqLimitCheck() ? 0x08 : 0);
            arrayLimit[i].paywaveRCP[0] |= (para.isReaderContactlessFloorLimitCheck() ? 0x04 : 0);
            arrayLimit[i].paywaveRCP[0] |= 0x03;
            System.arraycopy(para.getReaderContactlessTransLimit(), 0, arrayLimit[i].paywaveTransLimit, 0,
                    Math.min(para.getReaderContactlessTransLimit().length, arrayLimit[i].paywaveTransLimit.length));
            System.arraycopy(para.getReaderCVMReqLimit(), 0, arrayLimit[i].paywaveCVMLimit, 0,
                    Math.min(para.getReaderCVMReqLimit().length, arrayLimit[i].paywaveCVMLimit.length));
            System.arraycopy(para.getReaderContactlessFloorLimit(), 0, arrayLimit[i].paywaveFloorLimit, 0,
                    Math.min(para.getReaderContactlessFloorLimit().length, arrayLimit[i].paywaveFloorLimit.length));
        }

        if (emvL2.setDrl(arrayLimit, 2) != 1) {
            return -1;
        }
        return 0;
    }

    /**
     * Same input handling and return codes as setAidParaList. CapkEntity elements are encoded by
     * encodeCapk, and the loop stops at the first unsupported element or kernel failure.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capkList) {
        LogUtils.info("call setCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }

        byte[] capkByteArr;
        for (T capk : capkList) {
            if (capk instanceof byte[]) {
                capkByteArr = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                capkByteArr = ByteUtils.hexString2ByteArray(encodeCapk((CapkEntity) capk));
            } else if (capk instanceof String) {
                capkByteArr = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            if (emvL2.setCapk(capkByteArr, capkByteArr.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Builds uppercase hex TLV for one CAPK in a fixed field order. Index, hash indicator and
     * algorithm indicator are one byte each after the cast, while the other fields are hex strings
     * converted to bytes.
     */
    private String encodeCapk(CapkEntity capkPara) {
        return (ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkPara.getRid())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkPara.getCapkIdx()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkPara.getExpireDate())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkPara.getHashInd()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) capkPara.getArithInd()}))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkPara.getModulus())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkPara.getExponent())))
                + ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(capkPara.getCheckSum())))
        ).toUpperCase();
    }

    /**
     * A null or empty tag returns null without calling the kernel. FROM_CARD reads card-read data;
     * any other source, including null, reads the kernel's own value.
     */
    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum eDataType) {
        LogUtils.info("call getTlv");
        if (tag == null || tag.length == 0) {
            return null;
        }
        byte[] data;
        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), eDataType == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
        data = emvL2.getIccReadTLV(tag, eDataType == EmvDataSourceEnum.FROM_CARD);
        if (data != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(data));
            return data;
        } else {
            LogUtils.debug("data null");
            return null;
        }
    }

    /**
     * Rejects a null or empty tag or null data with -2, while an empty data array is passed on.
     * The kernel's 1 maps to 0, and anything else maps to -1.
     */
    @Override
    public int setTlv(byte[] tag, byte[] pTlvData) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || pTlvData == null) {
            return -2;
        }
        if (emvL2.setIccConfigTLV(tag, pTlvData, pTlvData.length) == 1) {
            return 0;
        }
        return -1;
    }

    /**
     * Follows emvProcess's pattern but builds the kernel request directly: procType 0x04, with
     * channel byte 0 for FROM_ICC and 1 otherwise. Only cancelled, isPicc and the listener are
     * reset here. The QPS settings and amount keep their previous values.
     */
    @Override
    public int getEmvCardLog(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLog");
        if (listener == null || channelType == null) {
            return -2;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = channelType == EmvChannelTypeEnum.FROM_PICC;
                processListener = listener;
                if (!activateCard()) {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = -8014;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                    return;
                }
                EmvTransData transData = new EmvTransData();
                transData.procType = (byte) 0x04;
                transData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);
                int rspCode = emvL2.emvProcessFlow1(transData, l2Listener);
                rspCode = mapResultCode(rspCode, false, false);
                // Only a mapped 0 reads the log. Every other code, -8019 included, is reported as
                // the finish code with no result.
                if (rspCode == 0) {
                    byte[] logFormat = new byte[100];
                    // The kernel fills the 100-byte logFormat with the tag and length list that
                    // parseEcLog walks. A null list finishes with -1, while an empty list finishes
                    // with 0 and an empty log.
                    List<byte[]> cardLog = emvL2.readEcLog(isPicc, logFormat);
                    if (cardLog != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLogEntity> logs = new ArrayList<>();
                        for (byte[] log : cardLog) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            logs.add(parseEcLog(logFormat, log));
                        }
                        EmvProcessResultEntity result = new EmvProcessResultEntity();
                        result.emvLog = logs;

                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = 0;
                        workResult.result = result;
                        dispatchEvent(workResult, processListener);
                    } else {
                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = -1;
                        workResult.result = null;
                        dispatchEvent(workResult, processListener);
                    }
                } else {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = rspCode;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                }

            }
        });

        return 0;
    }

    /**
     * Same flow and outcome codes as getEmvCardLog. The difference is that it reads load records
     * through readEcLoadLog and parses them with parseLoadLog.
     */
    @Override
    public int getEmvCardLoadLog(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call getEmvCardLoadLog");
        if (listener == null || channelType == null) {
            return -2;
        }

        workHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = channelType == EmvChannelTypeEnum.FROM_PICC;
                processListener = listener;
                if (!activateCard()) {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = -8014;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                    return;
                }
                EmvTransData transData = new EmvTransData();
                transData.procType = (byte) 0x04;
                transData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);
                int rspCode = emvL2.emvProcessFlow1(transData, l2Listener);
                rspCode = mapResultCode(rspCode, false, false);
                if (rspCode == 0) {
                    byte[] logFormat = new byte[100];
                    // A null list finishes with -1, while an empty list gives 0 with an empty
                    // emvLoadLog.
                    List<byte[]> cardLog = emvL2.readEcLoadLog(isPicc, logFormat);
                    if (cardLog != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormat));
                        List<EmvCardLoadLogEntity> logs = new ArrayList<>();
                        for (byte[] log : cardLog) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLoadLogEntity entity = parseLoadLog(logFormat, log);
                            logs.add(entity);
                            LogUtils.debug("TransDate {}", entity.getTransDate());
                            LogUtils.debug("TransTime {}", entity.getTransTime());
                            LogUtils.debug("CntCode {}", entity.getCntCode());
                            LogUtils.debug("", new Object[]{entity.getMerName()});
                            LogUtils.debug("", entity.getP1());
                            LogUtils.debug("", entity.getP2());
                            LogUtils.debug("before {}", entity.getBefore());
                            LogUtils.debug("after {}", entity.getAfter());
                        }
                        EmvProcessResultEntity result = new EmvProcessResultEntity();
                        result.emvLoadLog = logs;
                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = 0;
                        workResult.result = result;
                        dispatchEvent(workResult, processListener);
                    } else {
                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = -1;
                        workResult.result = null;
                        dispatchEvent(workResult, processListener);
                    }
                } else {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = rspCode;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                }

            }
        });
        return 0;
    }

    /**
     * Walks two cursors: offset through the format (tag bytes, then one length byte) and lOffset
     * through the record. A tag takes two bytes when its first byte has the low five bits set
     * (0x1F), following BER-TLV. The walk stops at a zero format byte, at the end of the format,
     * or when the record is used up. Unknown tags still advance lOffset.
     */
    private EmvCardLogEntity parseEcLog(byte[] logFormat, byte[] log) {
        if (logFormat == null || log == null) {
            return null;
        }

        EmvCardLogEntity cardLog = new EmvCardLogEntity();
        int offset = 0;
        int lOffset = 0;
        while (lOffset < log.length) {
            if (offset >= logFormat.length || logFormat[offset] == 0) {
                break;
            }
            //Default size is 1, if the tag is two bytes the size is 2
            int tagLength = 1;

            //Tag is two bytes long
            if ((logFormat[offset] & 0x1F) == 0x1F) {
                tagLength = 2;
            }

            // Makes sure a length byte follows the tag. If the tag would end the format, the walk
            // stops.
            if (offset + tagLength >= logFormat.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(logFormat, offset, offset + tagLength);
            int size = logFormat[offset + tagLength] & 0xFF;
            offset = offset + tagLength + 1;
            // Because the loop needs lOffset below the record length, copyOfRange never starts
            // past the end. A value that runs past the record is padded with zero bytes instead of
            // throwing.
            byte[] value = Arrays.copyOfRange(log, lOffset, lOffset + size);
            lOffset += size;
            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                // The hex of the date bytes gets "20" put in front, turning a two-digit year into
                // four digits.
                cardLog.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                cardLog.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x02})) {
                cardLog.amt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x03})) {
                cardLog.otherAmt = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                cardLog.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{})) {
                cardLog.curCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                cardLog.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {
                cardLog.serveType = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                cardLog.atc = ByteUtils.byteArray2HexString(value);
            }
        }
        return cardLog;
    }

    /**
     * The first 14 record bytes are fixed and are read before the tag walk. p1 and p2 become hex
     * without padding, so 0x05 gives "5". The before and after values are bytes 2 to 7 and 8 to
     * 13. A record shorter than 14 bytes is zero-padded by copyOfRange and skips the tag walk.
     */
    private EmvCardLoadLogEntity parseLoadLog(byte[] logFormat, byte[] log) {
        if (logFormat == null || log == null) {
            return null;
        }

        EmvCardLoadLogEntity cardLoadLog = new EmvCardLoadLogEntity();
        // p1/p2/before/after隐含在log值里，先处理
        byte[] tmp = Arrays.copyOfRange(log, 0, 14);
        cardLoadLog.p1 = Integer.toHexString(tmp[0] & 0xFF);
        cardLoadLog.p2 = Integer.toHexString(tmp[1] & 0xFF);
        cardLoadLog.before = ByteUtils.byteArray2HexString(Arrays.copyOfRange(tmp, 2, 8));
        cardLoadLog.after = ByteUtils.byteArray2HexString(Arrays.copyOfRange(tmp, 8, 14));

        int offset = 0;
        // The tag walk starts after the 14 fixed bytes and uses the same format rules as
        // parseEcLog.
        int lOffset = 14;
        while (lOffset < log.length) {
            if (offset >= logFormat.length || logFormat[offset] == 0) {
                break;
            }
            // Default size is 1, if the tag is two bytes the size is 2
            int tagLength = 1;

            // Tag is two bytes long
            if ((logFormat[offset] & 0x1F) == 0x1F) {
                tagLength = 2;
            }

            if (offset + tagLength >= logFormat.length) {
                break;
            }
            byte[] tag = Arrays.copyOfRange(logFormat, offset, offset + tagLength);
            int size = logFormat[offset + tagLength] & 0xFF;
            offset = offset + tagLength + 1;
            byte[] value = Arrays.copyOfRange(log, lOffset, lOffset + size);
            lOffset += size;
            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                cardLoadLog.transDate = "20" + ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                cardLoadLog.transTime = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                cardLoadLog.cntCode = ByteUtils.byteArray2HexString(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                cardLoadLog.merName = value;
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                cardLoadLog.atc = ByteUtils.byteArray2HexString(value);
            }
        }

        return cardLoadLog;
    }

    /**
     * Always reports 0. The kernel call returns nothing to check.
     */
    @Override
    public int clearLog() {
        emvL2.clearLog();
        return 0;
    }

    /**
     * Same pattern as the log reads, using procType 0x03. On success the job reads two currency
     * and balance pairs from kernel data: 9F51/9F79 and DF71/DF79. A tag the kernel lacks is left
     * unset in the result, not set to an empty array.
     */
    @Override
    public int emvGetEcBalance(final EmvChannelTypeEnum channelType, final OnEmvProcessListener listener) {
        LogUtils.info("call emvGetEcBalance");
        if (listener == null) {
            return -2;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelled = false;
                isPicc = channelType == EmvChannelTypeEnum.FROM_PICC;
                processListener = listener;
                if (!activateCard()) {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = -8014;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                    return;
                }
                EmvTransData transData = new EmvTransData();
                transData.procType = (byte) 0x03;
                transData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);
                int rspCode = emvL2.emvProcessFlow1(transData, l2Listener);
                rspCode = mapResultCode(rspCode, false, false);
                if (rspCode == 0) {
                    EmvProcessResultEntity result = new EmvProcessResultEntity();
                    byte[] cupCurCode = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x51}, false);
                    byte[] cupBalance = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x79}, false);
                    LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(cupBalance));
                    if (cupCurCode != null) {
                        result.currencyCode = cupCurCode;
                    }

                    if (cupBalance != null) {
                        result.ecBalance = cupBalance;
                    }
                    byte[] pbocCurCode = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x71}, false);
                    byte[] pbocBalance = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x79}, false);
                    if (pbocCurCode != null) {
                        result.secondCurrencyCode = pbocCurCode;
                    }

                    if (pbocBalance != null) {
                        result.secondEcBalance = pbocBalance;
                    }

                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = 0;
                    workResult.result = result;
                    dispatchEvent(workResult, processListener);
                } else {
                    EventPayload workResult = new EventPayload();
                    workResult.event = LocalEvent.PROCESS_FINISH;
                    workResult.resultCode = rspCode;
                    workResult.result = null;
                    dispatchEvent(workResult, processListener);
                }

            }
        });
        return 0;
    }

    /**
     * The padded copy is kept for canSkipCvm's string comparison against the 12-digit QPS limit,
     * while the kernel receives the string exactly as given. For example, "100" is stored as
     * "000000000100".
     */
    @Override
    public void onSetRequestAmountResponse(String strAmount) {
        LogUtils.info("call onSetRequestAmountResponse");
        transAmount = padLeft(strAmount, 12, '0');
        emvL2.onSetRequestAmountResponse(strAmount);
    }

    /**
     * These replies go straight to the kernel on the caller's thread, not through workHandler.
     * That lets them release a kernel callback that is waiting inside the posted flow.
     */
    @Override
    public void onSetSelAppResponse(int iAppIndex) {
        LogUtils.info("call onSetSelAppResponse");
        emvL2.onSetSelAppResponse(iAppIndex);
    }

    @Override
    public void onSetConfirmEcSwitchResponse(boolean bConfirm) {
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        emvL2.onSetConfirmEcSwitchResponse(bConfirm);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean bConfirm) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        emvL2.onSetConfirmCardNoResponse(bConfirm);
    }

    @Override
    public void onSetCertVerifyResponse(boolean bConfirm) {
        LogUtils.info("call onSetCertVerifyResponse");
        emvL2.onSetCertVerifyResponse(bConfirm);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        emvL2.onSetRemoveCardResponse();
    }

    /**
     * Queued on the work thread, so it runs after the first-phase job has returned. A status of 0
     * is sent as kernel flag 1, and any other status as 0. Empty rejection or authorisation codes
     * are sent as null, and the rest are sent as platform-default bytes.
     */
    @Override
    public void onSetOnlineProcResponse(final int status, final EmvOnlineResultEntity onlineResultPara) {
        LogUtils.info("call onSetOnlineProcResponse");
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] hostRestDonCode = null;
                byte[] hostAuthCode = null;
                byte[] hostRecvRspField55 = null;
                if (onlineResultPara != null) {
                    LogUtils.debug("", onlineResultPara.getRejCode());
                    LogUtils.debug("authCode {}", onlineResultPara.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(onlineResultPara.getRecvField55()));
                    if (!TextUtils.isEmpty(onlineResultPara.getRejCode())) {
                        hostRestDonCode = onlineResultPara.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(onlineResultPara.getAuthCode())) {
                        hostAuthCode = onlineResultPara.getAuthCode().getBytes();
                    }
                    hostRecvRspField55 = onlineResultPara.getRecvField55();
                }
                int rspCode = emvL2.emvProcessFlow2((byte) (status == 0 ? 1 : 0),
                        hostRestDonCode, hostAuthCode, hostRecvRspField55
                );
                LogUtils.debug("", rspCode);
                // Mapped with EC support and QPASS both off, so codes 201, 211 and 301 always give
                // -8007 here.
                rspCode = mapResultCode(rspCode, false, false);
                // The kernel's DF31 value is attached only when it is non-empty. Only the success
                // outcomes carry the result object; failures report null.
                byte[] tlv = emvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(tlv));
                EmvProcessResultEntity result = new EmvProcessResultEntity();
                if (tlv != null && tlv.length > 0) {
                    result.scriptResult = tlv;
                }
                // Four outcomes. With a mapped 0, the result is -8026 when isOnlineCheckDone is
                // true and 0 when it is false. Any other code becomes -8022 when the check is
                // done, or is passed on as it is.
                if (rspCode == 0) {
                    if (isOnlineCheckDone()) {
                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = -8026;
                        workResult.result = result;
                        dispatchEvent(workResult, processListener);

                    } else {
                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = 0;
                        workResult.result = result;
                        dispatchEvent(workResult, processListener);

                    }
                } else {
                    if (isOnlineCheckDone()) {
                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = -8022;
                        workResult.result = null;
                        dispatchEvent(workResult, processListener);
                    } else {
                        EventPayload workResult = new EventPayload();
                        workResult.event = LocalEvent.PROCESS_FINISH;
                        workResult.resultCode = rspCode;
                        workResult.result = null;
                        dispatchEvent(workResult, processListener);
                    }
                }
            }
        });
    }


    @Override
    public void onSetPinInputResponse(boolean bBypass, boolean bInputOnPinOk)  {
        LogUtils.info("call onSetPinInputResponse");
        emvL2.onSetPinInputResponse(bBypass, bInputOnPinOk);
    }

    /**
     * The card is powered again first because dispatchEvent released it before asking the
     * listener. activateCard's result is not checked before the kernel is answered.
     */
    @Override
    public void onSetReadCardAgainResponse(boolean bConfirm) {
        LogUtils.info("call onSetReadCardAgainResponse");
        activateCard();
        emvL2.onSetReadCardAgainResponse(bConfirm);
    }

    @Override
    public void onSetAfterFinalSelectedAppResponse(boolean bConfirm) {
        LogUtils.info("call onSetAfterFinalSelectedAppResponse");
        emvL2.onSetAfterFinalSelectedAppResponse(true);
    }

    @Override
    public void onSetPromptResponse(boolean bOffline) {
        LogUtils.info("call onSetPromptResponse");
        emvL2.onSetPromptResponse(bOffline);
    }

    /**
     * The delete and count methods share the instance lock with the parameter setters, so list
     * updates from different threads do not interleave.
     */
    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        emvL2.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        emvL2.delAllCapk();
    }

    @Override
    public synchronized boolean delOneAid(byte[] pAid) {
        LogUtils.info("call delOneAid");
        // A null AID returns false without calling the kernel. Otherwise the kernel's 1 means
        // deleted.
        return !(pAid == null) && (emvL2.delOneAid(pAid, pAid.length) == 1);
    }

    @Override
    public synchronized boolean delOneCapk(byte[] pRid, int index) {
        LogUtils.info("call delOneCapk");
        return !(pRid == null) && (emvL2.delOneCapk(pRid, index) == 1);
    }

    /**
     * Collects kernel values for each hex tag into one TLV hex string. Tags with no value or an
     * empty value are skipped. The buffer is fixed at 512 bytes, so if the combined TLVs exceed
     * it, ByteBuffer.put throws BufferOverflowException. Only the bytes written so far are
     * returned.
     */
    @Override
    public String getTlvByTags(String[] tags) {
        final int maxSize = 512;
        ByteBuffer buffer = ByteBuffer.allocate(maxSize);
        for (String tag : tags) {
            byte[] tagByteArr = ByteUtils.hexString2ByteArray(tag);
            byte[] tagData = getTlv(tagByteArr, EmvDataSourceEnum.FROM_KERNEL);
            if (tagData != null && tagData.length > 0) {
                byte[] resultTlv = TlvUtils.getTLVData(tag, tagData);
                buffer.put(resultTlv);
            }
        }
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(buffer.array(), 0, buffer.position()));
    }

    @Override
    public QpbocErrCodeEnum getQPBOCErrCode() {
        // The kernel's code is used as an index into the enum constants. For example, 0 gives the
        // first constant, and a code outside the range throws ArrayIndexOutOfBoundsException.
        return QpbocErrCodeEnum.values()[emvL2.getQPBOCErrCode()];
    }

    @Override
    public void emvDebugLog(boolean bOn) {
        emvL2.emvDebugLog(bOn);
    }

    @Override
    public EmvModeEnum getEmvContactlessMode() {
        // Only 0 maps to EMV. Every other kernel value is reported as MSD.
        return emvL2.getEmvContectLessMode() == 0 ? EmvModeEnum.EMV : EmvModeEnum.MSD;
    }

    @Override
    public boolean getSignNeed() {
        return emvL2.getSignNeed();
    }

    @Override
    public synchronized int getAidListNum() {
        return emvL2.getAidNum();
    }

    @Override
    public synchronized int getCapkListNum() {
        return emvL2.getCapkNum();
    }

    /**
     * Returns null only when the kernel list is null. An empty kernel list gives an empty result,
     * unlike getCapkList, which returns null for both.
     */
    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> aidList = new ArrayList<>();
        List<byte[]> aids = emvL2.getAidList();
        if (aids == null) {
            return null;
        }
        for (byte[] aid : aids) {
            aidList.add(parseAid(ByteUtils.byteArray2HexString(aid)));
        }
        return aidList;
    }

    /**
     * Decodes the stored TLV hex once per field and takes the first matching value. A field the
     * record lacks keeps the AidEntity default.
     */
    private AidEntity parseAid(String strData) {
        AidEntity result = new AidEntity();
        List<String> dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setAid(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            // ASI is parsed as a decimal string, so "01" gives 1.
            result.setAsi(Integer.valueOf(dataList.get(0)));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setAppVerNum(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setTacDefault(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setTacOnline(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setTacDenial(dataList.get(0));
        }

        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            // Floor limit, threshold and the percentages are parsed in base 16, which reverses
            // encodeAid. For example, "00001388" gives 5000.
            result.setFloorLimit(Integer.parseInt(dataList.get(0), 16));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setThreshold(Integer.parseInt(dataList.get(0), 16));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setMaxTargetPercent(Integer.parseInt(dataList.get(0), 16));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setTargetPercent(Integer.parseInt(dataList.get(0), 16));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setDDOL(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setOnlinePinCap(Integer.parseInt(dataList.get(0), 16));
        }

        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            // The four limits are parsed as decimal longs, unlike the hex-parsed floor limit and
            // threshold above.
            result.setTransLimit(Long.valueOf(dataList.get(0)));
        }

        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setContactlessCvmLimit(Long.valueOf(dataList.get(0)));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setContactlessTransLimit(Long.valueOf(dataList.get(0)));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setContactlessFloorLimit(Long.valueOf(dataList.get(0)));
        }
        return result;
    }

    /**
     * A null or empty kernel list returns null. Otherwise each stored CAPK is decoded by
     * parseCapk.
     */
    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> capkList = new ArrayList<>();
        List<byte[]> capks = emvL2.getCapkList();
        if (capks == null || capks.size() == 0) {
            return null;
        }
        for (byte[] capk : capks) {
            capkList.add(parseCapk(ByteUtils.byteArray2HexString(capk)));
        }
        return capkList;
    }

    /**
     * Decodes one stored CAPK TLV string field by field. Index, hash indicator and algorithm
     * indicator are parsed as hex, so "0B" gives 11. The other fields stay hex strings.
     */
    private CapkEntity parseCapk(String strData) {
        CapkEntity result = new CapkEntity();
        List<String> dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setRid(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setCapkIdx(Integer.parseInt(dataList.get(0), 16));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setExpireDate(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setHashInd(Integer.parseInt(dataList.get(0), 16));
        }

        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setArithInd(Integer.parseInt(dataList.get(0), 16));
        }

        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setModulus(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setExponent(dataList.get(0));
        }
        dataList = TlvUtils.decodingTLV(strData, "");
        if (!dataList.isEmpty()) {
            result.setCheckSum(dataList.get(0));
        }
        return result;
    }

    /**
     * Same element handling and return codes as setAidParaList, but each AID goes through the
     * kernel's newSetAid entry point. The new... methods below likewise mirror the earlier family
     * using the kernel's new... calls.
     */
    @Override
    public synchronized <T> int newSetAidParaList(List<T> aidParaList) {
        LogUtils.info("call newSetAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }

        byte[] aidByteArr;
        for (T aid : aidParaList) {
            if (aid instanceof byte[]) {
                aidByteArr = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                aidByteArr = ByteUtils.hexString2ByteArray(encodeAid((AidEntity) aid));
            } else if (aid instanceof String) {
                aidByteArr = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }

            if (emvL2.newSetAid(aidByteArr, aidByteArr.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Mirrors setCAPKList with the kernel's newSetCapk. Encoding, stop-at-first-failure and return
     * codes are unchanged.
     */
    @Override
    public synchronized <T> int newSetCAPKList(List<T> capkList) {
        LogUtils.info("call newSetCAPKList");
        if (capkList == null || capkList.size() == 0) {
            return -2;
        }

        byte[] capkByteArr;
        for (T capk : capkList) {
            if (capk instanceof byte[]) {
                capkByteArr = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                capkByteArr = ByteUtils.hexString2ByteArray(encodeCapk((CapkEntity) capk));
            } else if (capk instanceof String) {
                capkByteArr = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            if (emvL2.newSetCapk(capkByteArr, capkByteArr.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    @Override
    public synchronized void newDelAllAid() {
        LogUtils.info("call newDelAllAid");
        emvL2.newDelAllAid();
    }

    @Override
    public synchronized void newDelAllCapk() {
        LogUtils.info("call newDelAllCapk");
        emvL2.newDelAllCapk();
    }

    @Override
    public synchronized boolean newDelOneAid(byte[] aid) {
        LogUtils.info("call newDelOneAid");
        // A null AID gives false without a kernel call. Otherwise the kernel's 1 means deleted.
        return !(aid == null) && (emvL2.newDelOneAid(aid, aid.length) == 1);
    }

    @Override
    public synchronized boolean newDelOneCapk(byte[] pRid, int index) {
        LogUtils.info("call newDelOneCapk");
        return !(pRid == null) && (emvL2.newDelOneCapk(pRid, index) == 1);
    }

    @Override
    public synchronized int newGetAidListNum() {
        return emvL2.newGetAidNum();
    }

    @Override
    public synchronized int newGetCapkListNum() {
        return emvL2.newGetCapkNum();
    }


    @Override
    public synchronized List<AidEntity> newGetAidList() {
        List<AidEntity> aidList = new ArrayList<>();
        List<byte[]> aids = emvL2.newGetAidList();
        // Null only when the kernel list is null. An empty list yields an empty result.
        if (aids == null) {
            return null;
        }
        for (byte[] aid : aids) {
            aidList.add(parseAid(ByteUtils.byteArray2HexString(aid)));
        }
        return aidList;
    }

    @Override
    public synchronized List<CapkEntity> newGetCapkList() {
        List<CapkEntity> capkList = new ArrayList<>();
        List<byte[]> capks = emvL2.newGetCapkList();
        // A null or empty kernel list returns null, as in getCapkList.
        if (capks == null || capks.size() == 0) {
            return null;
        }
        for (byte[] capk : capks) {
            capkList.add(parseCapk(ByteUtils.byteArray2HexString(capk)));
        }
        return capkList;
    }

    /**
     * Reads the kernel's tag 84 value and falls back to 9F06 when 84 is absent. It then checks the
     * uppercase hex of that identifier. mapResultCode uses it only for QPASS flows ending in
     * kernel code 203 or 303.
     */
    private boolean isPinBypassAllowed() {
        byte[] tlv84 = getTlv(new byte[]{(byte) 0x84}, EmvDataSourceEnum.FROM_KERNEL);
        if (tlv84 == null) {
            tlv84 = getTlv(new byte[]{(byte) 0x9F, 0x06}, EmvDataSourceEnum.FROM_KERNEL);
        }
        return ByteUtils.byteArray2HexString(tlv84).toUpperCase().contains("");
    }

    /**
     * Translates kernel codes into this API's codes. The initial -8019 survives only for 203 and
     * 303, and any unlisted code, 0 included, gives -1. Several kernel codes share one result; for
     * example, -314 and -213 both give -8014.
     */
    private int mapResultCode(int kjRsp, boolean supportEc, boolean qpassTrans) {
        int userRsp = -8019;
        switch (kjRsp) {
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                userRsp = -8025;
                break;
            case -319:
            case -223:
                userRsp = -8001;
                break;
            case -316:
            case -215:
                userRsp = -8024;
                break;
            case -315:
            case -214:
                userRsp = -8013;
                break;
            case -314:
            case -213:
                userRsp = -8014;
                break;
            case -313:
            case -212:
                userRsp = -8029;
                break;
            case -312:
            case -211:
                userRsp = -8010;
                break;
            case -311:
            case -210:
                userRsp = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                userRsp = -8021;
                break;
            case -308:
            case -207:
                userRsp = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                userRsp = -8009;
                break;
            case -303:
            case -221:
                userRsp = -8028;
                break;
            case -242:
            case -109:
            case 306:
                userRsp = -8027;
                break;
            case -231:
                userRsp = -8015;
                break;
            case -225:
                userRsp = -8017;
                break;
            case -224:
                userRsp = -8016;
                break;
            // Kernel codes 1, 208, 209, 212, 213 and 305 all count as success and map to 0.
            case 1:
            case 208:
            case 209:
            case 212:
            case 213:
            case 305:
                userRsp = 0;
                break;
            // The default here is -8007. EC support changes it to -8006, and a QPASS flow to
            // -8002. QPASS is checked last, so for example 211 with both set gives -8002.
            case 201:
            case 211:
            case 301:
                userRsp = -8007;
                if (supportEc) {
                    userRsp = -8006;
                }
                if (qpassTrans) {
                    userRsp = -8002;
                }
                break;
            case 202:
            case 210:
            case 214:
            case 302:
                userRsp = 0;
                break;
            // These codes keep -8019, which triggers the online request. The exception is a QPASS
            // flow where isPinBypassAllowed holds, which gives -8003 and finishes instead.
            case 203:
            case 303:
                if (qpassTrans) {
                    if (isPinBypassAllowed()) {
                        userRsp = -8003;
                    }
                }
                break;
            default:
                userRsp = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", kjRsp, userRsp);
        return userRsp;
    }

    /**
     * Uses two EMV kernel tags. It returns true only when bit 0x40 of the fifth byte of tag 95
     * (TVR) and bit 0x10 of the first byte of tag 9B (TSI) are both set. Reading byte index 4
     * assumes the TVR value holds at least five bytes.
     */
    private boolean isOnlineCheckDone() {
        boolean isFinishOnCheck = false;
        // 判断是否已经执行过联机判定
        byte[] tlv95 = emvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (tlv95 != null && 0x40 == (tlv95[4] & 0x40)) {
            isFinishOnCheck = true;
        }

        //判断是否为联疑判定
        if (isFinishOnCheck == true) {
            byte[] tlv9b = emvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (tlv9b != null && 0x10 == (tlv9b[0] & 0x10)) {
                isFinishOnCheck = true;
            } else {
                isFinishOnCheck = false;
            }
        }
        return isFinishOnCheck;
    }

    /**
     * Applies only to contactless flows with a kernel value for tag 4F, whose uppercase hex must
     * pass the containment test below. A CID (9F27) of 0x40 means offline approved, so CVM is
     * skipped. Otherwise skipping needs the AID to pass the second containment test and QPS to be
     * enabled with an amount at or below the limit.
     */
    private boolean canSkipCvm() {
        //判断是否为非接
        if (!isPicc) {
            return false;
        }
        byte[] tlv4f = emvL2.getIccReadTLV(new byte[]{(byte) 0x4F}, false);
        if (tlv4f == null) {
            return false;
        }
        LogUtils.debug("", ByteUtils.byteArray2HexString(tlv4f));

        LogUtils.debug("mTransAmount {}", transAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", unionPayQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", isSupportUnionPayQps);
        if (!ByteUtils.byteArray2HexString(tlv4f).toUpperCase().contains("")) {
            return false;
        }
        byte[] tlv9f27 = emvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x27}, false);
        if (tlv9f27 != null && tlv9f27[0] == 0x40) {
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }

        if (ByteUtils.byteArray2HexString(tlv4f).toUpperCase().contains("")
                || ByteUtils.byteArray2HexString(tlv4f).toUpperCase().contains("")) {
            //免密判断
            if (isSupportUnionPayQps && transAmount != null) {
                // Compared as strings, which matches numeric order because both sides were
                // left-padded to 12 digits. For example, "000000020000" against "000000030000"
                // gives a result of 0 or less, so CVM is skipped.
                if (transAmount.compareToIgnoreCase(unionPayQpsLimit) <= 0) {
                    LogUtils.debug("");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies the entity into the kernel's EmvTransData and only sets optional fields that are
     * present. Amounts and IDs are sent as ASCII digits, while trace number, date and time are hex
     * strings packed as BCD bytes. As a side effect it stores transAmount, isSupportUnionPayQps
     * and unionPayQpsLimit for canSkipCvm.
     */
    private EmvTransData toKernelTransData(EmvTransDataEntity transDataEntity) {
        EmvTransData transData = new EmvTransData();

        if (transDataEntity.getAlgType() != null) {
            // RSA is sent as 0 and any other algorithm as 1. When no algorithm is given, the
            // kernel default is left in place.
            transData.algType = (byte) (EmvAlgorithmTypeEnum.RSA.equals(transDataEntity.getAlgType()) ? 0 : 1);
        }
        if (transDataEntity.getProcType() != null) {
            // FULL maps to 0, SIMPLE to 1 and QPASS to 2. The card-log and balance reads use 4 and
            // 3 directly.
            switch (transDataEntity.getProcType()) {
                case FULL:
                    transData.procType = (byte) 0x00;
                    break;
                case SIMPLE:
                    transData.procType = (byte) 0x01;
                    break;
                case QPASS:
                    transData.procType = (byte) 0x02;
                    break;
                default:
                    transData.procType = (byte) 0x00;
                    break;
            }
        }

        if (!TextUtils.isEmpty(transDataEntity.getTraceNo())) {
            // Padded to 8 hex digits and packed into 4 bytes. For example, "123" becomes
            // "00000123", which is bytes 00 00 01 23.
            transData.traceNo = ByteUtils.hexString2ByteArray(padLeft(transDataEntity.getTraceNo(), 8, '0'));
        }

        if (!TextUtils.isEmpty(transDataEntity.getTransAmt())) {
            // Sent as 12 ASCII digits, so "100" becomes the bytes of "000000000100". The same
            // padded string is kept in transAmount for the QPS comparison.
            transData.transAmt = padLeft(transDataEntity.getTransAmt(), 12, '0').getBytes();
            transAmount = padLeft(transDataEntity.getTransAmt(), 12, '0');
        }

        if (!TextUtils.isEmpty(transDataEntity.getCashbackAmt())) {
            transData.cashbackAmt = padLeft(transDataEntity.getCashbackAmt(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(transDataEntity.getTransDate())) {
            transData.transDate = ByteUtils.hexString2ByteArray(padLeft(transDataEntity.getTransDate(), 6, '0'));
        }
        if (!TextUtils.isEmpty(transDataEntity.getTransTime())) {
            transData.transTime = ByteUtils.hexString2ByteArray(padLeft(transDataEntity.getTransTime(), 6, '0'));
        }
        if (transDataEntity.getMerName() != null) {
            int maxLength = 40;
            // The merchant name is cut to at most 40 bytes, and shorter names are copied whole.
            int copyLen = Math.min(transDataEntity.getMerName().length, maxLength);
            transData.merName = Arrays.copyOfRange(transDataEntity.getMerName(), 0, copyLen);
        }
        if (!TextUtils.isEmpty(transDataEntity.getMerId())) {
            // The merchant and terminal IDs are left-padded with '0' to 15 and 8 ASCII characters.
            // Longer values pass through uncut.
            transData.merId = padLeft(transDataEntity.getMerId(), 15, '0').getBytes();
        }
        if (!TextUtils.isEmpty(transDataEntity.getTermId())) {
            transData.termId = padLeft(transDataEntity.getTermId(), 8, '0').getBytes();
        }
        transData.b9C = transDataEntity.getB9C();
        transData.isSupportEC = (byte) (transDataEntity.isSupportEC() ? 1 : 0);
        // The enum's ordinal is sent, so reordering the EmvChannelTypeEnum constants changes the
        // byte the kernel receives.
        transData.channelType = (byte) transDataEntity.getChannelType().ordinal();
        transData.isForceOnline = (byte) (transDataEntity.isForceOnline() ? 1 : 0);
        transData.isDefaultEC = (byte) (transDataEntity.isDefaultEC() ? 1 : 0);
        transData.isSupportCDCVM = (byte) (transDataEntity.isSupportCDCVM() ? 1 : 0);
        transData.isSupportQpassFreePwd = (byte) (transDataEntity.isSupportQpassFreePwd() ? 1 : 0);
        // -1, with all bits set, is sent when no list is given. A list starts from 0 and sets one
        // bit per type; for example, QPBOC plus PAYPASS gives 1 | 4 = 5, and an empty array gives
        // 0.
        transData.supportQpassTypes = -1;
        transData.isQpbocForGlobal = (byte) (transDataEntity.isQpbocForGlobal ? 1 : 0);
        QpassEnum[] arrSupportQpassTypes = transDataEntity.getQpassSupport();
        if (arrSupportQpassTypes != null) {
            transData.supportQpassTypes = 0;
            for (QpassEnum supportType : arrSupportQpassTypes) {
                switch (supportType) {
                    case QPBOC:
                        transData.supportQpassTypes |= 1;
                        break;
                    case PAYWAVE:
                        transData.supportQpassTypes |= (1 << 1);
                        break;
                    case PAYPASS:
                        transData.supportQpassTypes |= (1 << 2);
                        break;
                    case AMEX:
                        transData.supportQpassTypes |= (1 << 3);
                        break;
                    case DISCOVER:
                        transData.supportQpassTypes |= (1 << 4);
                        break;
                    case JCB:
                        transData.supportQpassTypes |= (1 << 5);
                        break;
                }
            }
        }

        transData.isSupportMasterContactQPS = (byte) (transDataEntity.isSupportMasterContactQPS ? 1 : 0);
        transData.isSupportVisaContactQPS = (byte) (transDataEntity.isSupportVisaContactQPS ? 1 : 0);


        if (!TextUtils.isEmpty(transDataEntity.getMasterContactNoCvmLimit())) {
            transData.masterContactNoCvmLimit = padLeft(transDataEntity.getMasterContactNoCvmLimit(), 12, '0').getBytes();
        }


        if (!TextUtils.isEmpty(transDataEntity.getVisaContactNoCvmLimit())) {
            transData.visaContactNoCvmLimit = padLeft(transDataEntity.getVisaContactNoCvmLimit(), 12, '0').getBytes();
        }

        // The QPS flag is always copied. The limit is replaced only when given, so otherwise it
        // keeps the twelve zeros that emvProcess set.
        isSupportUnionPayQps = transDataEntity.isSupportUnionPayConactlessQps();
        if (!TextUtils.isEmpty(transDataEntity.getUnionPayConactlessQpsLimit())) {
            unionPayQpsLimit = padLeft(transDataEntity.getUnionPayConactlessQpsLimit(), 12, '0');
        }

        return transData;

    }

    @Override
    public int selectAidFirst(boolean cmd, byte aidLen, byte[] aid) {
        // Both the declared length and the array must be at least 5 bytes, or -2 is returned. The
        // kernel's result comes back unmapped.
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        int ret = emvL2.selectAidFirst(cmd, aidLen, aid);
        return ret;
    }

    @Override
    public void setPureImplOptions(byte pureImplOptions) {
        emvL2.setPureImplOptions(pureImplOptions);
    }

    @Override
    public int setPureKernelCapab(byte[] capab) {
        // A capability array shorter than 5 bytes is rejected with -2. Otherwise the kernel's raw
        // result is returned and logged.
        if (capab == null || capab.length < 5) {
            return -2;
        }
        int ret = emvL2.setPureKernelCapab(capab);
        LogUtils.info("EmvService setPureKernelCapab {}", ret);
        return ret;
    }

    @Override
    public int setContactAAC() {
        int ret = emvL2.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", ret);
        // Unlike the other direct kernel calls, this result goes through mapResultCode. For
        // example, kernel 1 becomes 0.
        return mapResultCode(ret, false, false);
    }

    /**
     * Records the reader type and creates a fresh ExternalReader. Only OUTER registers the
     * external-device callback, through a static EmvL2 setter, so the registration applies to the
     * kernel as a whole, not to this instance.
     */
    @Override
    public void initReader(ReaderTypeEnum readerType) {
        this.readerType = readerType;
        outerReader = new ExternalReader();
        if (readerType == ReaderTypeEnum.OUTER) {
            // 在外部读卡器模式下，设置内核外部设备指令回调方法
            EmvL2.setEmvExternalDevice(new EmvL2.EmvSmartPosExternal() {
                @Override
                public int smartPosApdu(byte[] apdu, int apduLen, byte[] resp, int[] pRespLen) {
                    // The APDU is cut to apduLen before the exchange, and each exchange waits up
                    // to 10 * 1000 ms, which is 10 seconds.
                    return outerReader.exchangeApdu(Arrays.copyOf(apdu, apduLen), resp, pRespLen, 10 * 1000);
                }

                @Override
                public int offlinePin(byte[] pin, int i) {
                    // Returns 0 without handling the PIN.
                    return 0;
                }
            });
        }
    }

    @Override
    public int contactlessAppendPureAidIntoKernel(byte aidLen, byte[] aid) {
        // Applies the same at-least-5-byte check as selectAidFirst and returns the kernel's code
        // unchanged.
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        int ret = emvL2.contactlessAppendPureAidIntoKernel(aidLen, aid);
        return ret;
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean bSupport) {
        // A static kernel setting, so it applies to the kernel as a whole, not to this instance.
        EmvL2.setMbcardCertSupport(bSupport);
    }

    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] result = emvL2.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        // The kernel result must be exactly 7 bytes: five bytes of TVR followed by two bytes of
        // TSI. A null result or any other length gives null.
        if ((result == null) || (result.length != 7)) {
            return null;
        }
        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(result));

        PayWaveResultEntity payResult = new PayWaveResultEntity();
        System.arraycopy(result, 0, tvr, 0, 5);
        System.arraycopy(result, 5, tsi, 0, 2);
        payResult.tvr = tvr;
        payResult.tsi = tsi;
        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(payResult.tvr));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(payResult.tsi));
        return payResult;
    }

    @Override
    public int setEnableEpsEmvContact(boolean checked) {
        // The kernel's return value is passed back unmapped.
        return emvL2.setForBOCHK(checked);
    }
}
