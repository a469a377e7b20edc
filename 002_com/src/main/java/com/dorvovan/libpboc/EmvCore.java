/*
 * Singleton bridge between a native EMV kernel and the app: its native methods load AIDs, CAPKs
 * and kernel options and run the transaction in two flow calls, while the Java methods below carry
 * cardholder prompts. Each jni* method builds an info object, hands it to the listener stored by
 * the two-argument emvProcessFlow1, then blocks its thread on a one-count CountDownLatch. A
 * matching onSet*Response call from another thread (or from inside the callback) stores
 * responseValue and releases the latch. Because latch, listener and responseValue are static and
 * shared, only one prompt can be pending at a time. A separate external device can serve APDU
 * exchanges and offline PIN handling.
 */
package com.dorvovan.libpboc;

import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EmvCore {
    public interface OnEmvCoreListener {
        void onRequestAmount();

        void onCardHolderInputPin(InputPwdInfo inputPwdInfo);

        void onConfirmEcSwitch();

        void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo);

        void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo);

        void onAfterFinalSelectedApp();

        void onPrompt(int flag);

        void onSelApp(AppInfo appInfo);

        void onRemoveCard();

        void onCertVerify(CerInfo cerInfo);
    }

    public interface EmvFetchDataHandler {
        byte[] sendApdu(byte[] capdu);

        byte[] fetchIcTrackInfo();
    }

    public interface EmvSmartPosExternal {
        int smartPosApdu(byte[] capdu, int capdu_len, byte[] rapdu, int[] rapdu_len);

        int offlinePin(byte[] pin, int onlineFlag);
    }

    /**
     * Non-null only while a jni* prompt is waiting; each onSet*Response method returns without
     * effect when it is null, so answers given outside a prompt are dropped.
     */
    private static CountDownLatch latch;

    /**
     * Static, so one listener serves the whole process; every jni* prompt returns "-1" straight
     * away while it is null.
     */
    private static OnEmvCoreListener listener;

    /**
     * Reply text handed from the onSet*Response side to the waiting jni* method; reset to null
     * before each prompt, and still null after waking means the prompt returns "-1".
     */
    private static String responseValue = "";

    public native void init();

    public native byte[] getJcbTIP();

    public native int setJcbTIP(byte[] bArr);

    public native void setAppId(String str);

    public native int getAidNum();

    public native int delOneCapk(byte[] bArr, int i);

    public native void setRupayTransType(byte b);

    public native void initEmvConfiguration();

    public native boolean isPagoBancomatBTS();

    public native boolean getSignNeed();

    public native int getEmvContectLessMode();

    public native int getEmvContactlessCvmResult();

    public native byte[] getEmvContactlessKernelId();

    public native byte[] getIccReadTLV(byte[] bArr, boolean z);

    public native byte[] getPayWaveResult();

    public native void delAllAid();

    public native void delAllCapk();

    public native List<byte[]> getAidList();

    public native List<byte[]> getCapkList();

    public native int setIccConfigTLV(byte[] bArr, byte[] bArr2, int i);

    public native void initUserSetTag();

    public native int setAid(byte[] bArr, int i);

    public native int delOneAid(byte[] bArr, int i);

    public native int selectAidFirst(byte b, byte[] bArr);

    public native int setPaywaveDrl(DynamicReaderLimit[] dynamicReaderLimitArr);

    public native void setPureImplOptions(byte b);

    public native void setPureTransTypeValueForAAT(byte b);

    public native int setPureKernelCapab(byte[] bArr);

    public native int setPureMTOL(byte[] bArr, int i);

    public native int setExpresspayDrl(DynamicReaderLimitForExpressPay[] dynamicReaderLimitForExpressPayArr, DynamicReaderLimitForExpressPay[] dynamicReaderLimitForExpressPayArr2);

    public static native void setMbcardCertSupport(boolean z);

    public native int setEmvOfflineCipher(byte[] bArr, byte[] bArr2);

    public native int setCapk(byte[] bArr, int i);

    public native int getCapkNum();

    public native int contactlessAppendAidIntoKernel(int i, byte b, byte[] bArr);

    /**
     * Calling this directly keeps whatever listener an earlier two-argument call stored.
     */
    public native int emvProcessFlow1(EmvTransData emvTransData);

    public native int emvProcessFlow2(byte flag, byte[] issuerScript, byte[] revocList, byte[] recordData);

    public native void clearLog();

    public native void emvDebugLog(boolean debugLog);

    public native int getQPBOCErrCode();

    public native int setDigitBANCOMATKernelId(byte[] data, int flag, byte[] data1, int flag1);

    public native int setOfflineEncipherPinPkData(byte[] certData, int certLen);

    public native int setContactAAC();

    public native int setTerminalAttribute(byte[] terminalAtr, int capabilityLen);

    public native int getBancomatSwitchInterface();

    /**
     * Private constructor plus the eager static instance make getInstance the only way to obtain
     * an EmvCore.
     */
    private EmvCore() {
    }

    private static EmvCore instance = new EmvCore();

    public static EmvCore getInstance() {
        return instance;
    }

    /**
     * The listener is stored before the native flow starts so that prompts raised during the flow
     * reach it; it replaces any earlier listener.
     */
    public int emvProcessFlow1(EmvTransData emvTransData, OnEmvCoreListener onEmvCoreListener) {
        listener = onEmvCoreListener;
        return emvProcessFlow1(emvTransData);
    }

    /**
     * The amount string is passed through unchanged and returned as-is by jniInputAmount.
     */
    public void onSetRequestAmountResponse(String amount) {
        if (latch == null) {
            return;
        }
        responseValue = amount;
        latch.countDown();
    }

    /**
     * The chosen index is sent as decimal text, for example 2 becomes "2", and jniSelApp returns
     * it.
     */
    public void onSetSelAppResponse(int select) {
        if (latch == null) {
            return;
        }

        responseValue = String.valueOf(select);
        latch.countDown();
    }

    public void onSetConfirmEcSwitchResponse(boolean confirm) {
        if (latch == null) {
            return;
        }

        // Booleans are encoded as "1" for yes and "-1" for no, the same scheme used by most of the
        // other response setters.
        responseValue = confirm ? "1" : "-1";
        latch.countDown();
    }

    public void onSetConfirmCardNoResponse(boolean confirm) {
        if (latch == null) {
            return;
        }

        responseValue = confirm ? "1" : "-1";
        latch.countDown();
    }

    public void onSetCertVerifyResponse(boolean userConfirm) {
        if (latch == null) {
            return;
        }

        responseValue = userConfirm ? "1" : "-1";
        latch.countDown();
    }

    /**
     * When option is false responseValue stays null, so jniInputPwd returns "-1"; when true it is
     * "0" if isPinAllowNull is set, otherwise "1".
     */
    public void onSetPinInputResponse(boolean option, boolean isPinAllowNull) {
        if (latch == null) {
            return;
        }
        if (option) {
            responseValue = isPinAllowNull ? "0" : "1";
        }
        latch.countDown();
    }

    public void onSetReadCardAgainResponse(boolean again) {
        if (latch == null) {
            return;
        }

        responseValue = again ? "1" : "-1";
        latch.countDown();
    }

    public void onSetAfterFinalSelectedAppResponse(boolean proceed) {
        if (latch == null) {
            return;
        }

        responseValue = proceed ? "1" : "-1";
        latch.countDown();
    }

    public void onSetPromptResponse(boolean prompt) {
        if (latch == null) {
            return;
        }

        responseValue = prompt ? "1" : "-1";
        latch.countDown();
    }

    /**
     * Carries no choice: it always answers "1" to release jniRemoveCard.
     */
    public void onSetRemoveCardResponse() {
        if (latch == null) {
            return;
        }

        responseValue = "1";
        latch.countDown();
    }

    /**
     * Builds a candidate entry per TLV record, taking only the first match of tags 9F06, 50, 9F12,
     * 87, 5F2D and 9F11, with priority and 9F11 keeping just their first byte. Returns "-1" for a
     * null list or listener, otherwise the text set by onSetSelAppResponse.
     */
    public String jniSelApp(boolean selectFirst, byte[][] emvAppCfgList) {
        if (emvAppCfgList == null || listener == null) {
            return "-1";
        }

        List<CandidateAppInfo> appInfoList = new ArrayList<CandidateAppInfo>();
        List<String> appNameList = new ArrayList<String>();
        String appName;
        AppInfo appInfo = new AppInfo();
        appInfo.setIsFirstSelect(selectFirst);
        for (byte[] emvAppCfg : emvAppCfgList) {
            CandidateAppInfo temp = new CandidateAppInfo();
            List<String> list9F06 = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(emvAppCfg), "9f06");
            if (!list9F06.isEmpty()) {
                temp.setAid(ByteUtils.hexString2ByteArray(list9F06.get(0)));
            }
            List<String> list50 = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(emvAppCfg), "50");
            if (!list50.isEmpty()) {
                temp.setAppLabel(ByteUtils.hexString2ByteArray(list50.get(0)));
            }
            List<String> list9F12 = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(emvAppCfg), "9f12");
            if (!list9F12.isEmpty()) {
                temp.setPreferName(ByteUtils.hexString2ByteArray(list9F12.get(0)));
            }
            List<String> list87 = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(emvAppCfg), "87");
            if (!list87.isEmpty()) {
                temp.setPriority(ByteUtils.hexString2ByteArray(list87.get(0))[0]);
            }
            List<String> list_5f2d = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(emvAppCfg), "5f2d");
            if (!list_5f2d.isEmpty()) {
                temp.setLangPrefer(ByteUtils.hexString2ByteArray(list_5f2d.get(0)));
            }
            List<String> list_9f11 = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(emvAppCfg), "9f11");
            if (!list_9f11.isEmpty()) {
                temp.setIcti(ByteUtils.hexString2ByteArray(list_9f11.get(0))[0]);
            }
            appInfoList.add(temp);
            // Display name rule: the 9F12 value is used only when present and 9F11 equals 1;
            // otherwise tag 50, otherwise the AID bytes. A record with 50 and 9F12 but 9F11 = 02
            // shows the tag 50 text.
            if (null != temp.getPreferName() && temp.getIcti() == 1) {
                appName = ByteUtils.asciiByteArray2String(temp.getPreferName());
            } else if (temp.getAppLabel() != null) {
                appName = ByteUtils.asciiByteArray2String(temp.getAppLabel());
            } else {
                appName = ByteUtils.asciiByteArray2String(temp.getAid());
            }
            appNameList.add(appName);
        }
        appInfo.setAppNameList(appNameList);
        appInfo.setAppInfoList(appInfoList);

        // Both are set before the listener is called, so a reply given synchronously inside
        // onSelApp still lands: countDown runs first and await then returns at once.
        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onSelApp(appInfo);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Clearing the latch makes late replies for this prompt be ignored.
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * idType indexes a six-entry table of ID type names, so only 0 to 5 are accepted; any other
     * value throws ArrayIndexOutOfBoundsException once a listener is set.
     */
    public String jniCerVerify(int idType, String idNumber) {
        final String[] idName = {"身份证", "军官证", "护照", "入境证", "临时身份证", "其它"};
        if (listener == null) {
            return "-1";
        }
        CerInfo certInfo = new CerInfo();
        certInfo.setCerName(idName[idType]);
        certInfo.setCerNo(idNumber);

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onCertVerify(certInfo);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * Passes the amount, remaining PIN tries and encryption way to the listener; the result is
     * "0", "1" or "-1" as encoded by onSetPinInputResponse.
     */
    public String jniInputPwd(String amount, int remain, int type) {
        if (listener == null) {
            return "-1";
        }
        InputPwdInfo inputPwdInfo = new InputPwdInfo();
        inputPwdInfo.setAmount(amount);
        inputPwdInfo.setPinTryCount(remain);
        inputPwdInfo.setIccEncryptWay(type);

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onCardHolderInputPin(inputPwdInfo);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * Returns "1" or "-1" from onSetConfirmCardNoResponse, or "-1" if the wait ends without a
     * reply.
     */
    public String jniConfirmCardNo(String cardNo) {
        if (listener == null) {
            return "-1";
        }
        ConfirmCardNoInfo confirmCardNoInfo = new ConfirmCardNoInfo();
        confirmCardNoInfo.setCardNo(cardNo);

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onConfirmCardNo(confirmCardNoInfo);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * Returns the raw amount text given to onSetRequestAmountResponse.
     */
    public String jniInputAmount() {
        if (listener == null) {
            return "-1";
        }

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onRequestAmount();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * Returns "1" or "-1" as set by onSetConfirmEcSwitchResponse.
     */
    public String jniConfirmEcSwitch() {
        if (listener == null) {
            return "-1";
        }

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onConfirmEcSwitch();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * The mode byte is handed to the listener unchanged; the result comes from
     * onSetReadCardAgainResponse.
     */
    public String jniReadCardAgain(byte mode) {
        if (listener == null) {
            return "-1";
        }
        ReadCardAgainInfo readCardAgainInfo = new ReadCardAgainInfo();
        readCardAgainInfo.setMode(mode);

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onReadCardAgain(readCardAgainInfo);

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * Returns "1" or "-1" from onSetAfterFinalSelectedAppResponse.
     */
    public String jniAfterFinalSelectedApp() {
        if (listener == null) {
            return "-1";
        }

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onAfterFinalSelectedApp();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * The flag is passed unchanged to onPrompt; the result comes from onSetPromptResponse.
     */
    public String jniPrompt(int flag) {
        if (listener == null) {
            return "-1";
        }

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onPrompt(flag);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * Returns "1" once onSetRemoveCardResponse is called.
     */
    public String jniRemoveCard() {
        if (listener == null) {
            return "-1";
        }

        responseValue = null;
        latch = new CountDownLatch(1);

        listener.onRemoveCard();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        if (responseValue != null)
            return "" + responseValue;
        else return "-1";
    }

    /**
     * A non-null device switches the native side to the external reader with setExternalReader(1)
     * before it is stored; passing null only clears the field and makes no native call.
     */
    public static void setEmvExternalDevice(EmvSmartPosExternal device) {
        if (device != null) setExternalReader(1);
        externalDevice = device;
    }

    public static native void setExternalReader(int useExternalReader);
    private static EmvSmartPosExternal externalDevice = null;
    /**
     * Forwards the command and response buffers to the registered device and returns its status;
     * -1 when no device is registered.
     */
    public int jniSmartposApdu(byte[] capdu, int capdu_len, byte[] rapdu, int[] rapdu_len) {
        if (externalDevice == null) {
            return -1;
        }
        return externalDevice.smartPosApdu(capdu, capdu_len, rapdu, rapdu_len);
    }

    /**
     * Forwards the PIN bytes and online flag to the device stored by setEmvExternalDevice and
     * returns its result.
     */
    public int jniOfflinePin(byte[] pin, int onlineFlag) {
        return externalDevice.offlinePin(pin, onlineFlag);
    }
}
