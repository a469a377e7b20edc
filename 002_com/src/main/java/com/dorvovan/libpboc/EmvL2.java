/*
 * Bridges a native EMV/PBOC kernel and the app. Callers configure the kernel and start
 * transactions through native methods, and the kernel calls back into the jni* methods and waits
 * for their string results. Each jni* callback packs its data into an info object and hands it to
 * the listener. It then blocks on a one-shot latch until the app answers through an onSet*Response
 * method, which writes the shared static response and releases the latch. While no listener is
 * set, the jni* callbacks return "-1" at once. APDU traffic can be routed to an external reader
 * set through setEmvExternalDevice.
 */
package com.dorvovan.libpboc;

import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.libpboc.fetchdata.FetchDataDeal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EmvL2 {

    /**
     * startEmv hands this handler to FetchDataDeal's singleton; nothing in this class calls its
     * methods directly.
     */
    public interface EmvFetchDataHandler {
        byte[] fetchIcTrackInfo();

        byte[] sendApdu(byte[] data);
    }

    /**
     * Implemented by an external card reader; jniSmartposApdu and jniOfflinePin forward the
     * kernel's requests to the instance stored by setEmvExternalDevice.
     */
    public interface EmvSmartPosExternal {
        int smartPosApdu(byte[] data, int para, byte[] response, int[] response_length);

        int offlinePin(byte[] data, int para);
    }

    /**
     * Each callback is raised from a jni* method that then waits with no timeout, so the app must
     * always answer it with an onSet*Response call.
     */
    public interface OnEmvL2Listener {
        void onSelApp(AppInfo info);

        void onCertVerify(CerInfo info);

        void onCardHolderInputPin(InputPwdInfo info);

        void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo);

        void onRequestAmount();

        void onConfirmEcSwitch();

        void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo);

        void onAfterFinalSelectedApp();

        void onPrompt(int promptId);

        void onRemoveCard();
    }

    /**
     * Non-null only while a jni* callback is waiting for an answer; being one shared field, only
     * one prompt can be outstanding at a time.
     */
    private static CountDownLatch latch;
    /**
     * Static, so the listener passed to the latest startEmv or emvProcessFlow1 call serves every
     * later callback until it is replaced.
     */
    private static OnEmvL2Listener listener;
    /**
     * Created eagerly with the class; the private constructor keeps this the single instance.
     */
    private static EmvL2 instance = new EmvL2();
    /**
     * Answer carried from an onSet*Response method to the waiting jni* method; each jni* method
     * sets it to null first, so a prompt left without an answer comes back as "-1".
     */
    private static String response = "";
    private static EmvSmartPosExternal externalDevice = null;

    private EmvL2() {
    }

    public static EmvL2 getInstance() {
        return instance;
    }

    public native void init();

    public native void clearLog();

    public native void setPureImplOptions(byte option);

    public native void emvDebugLog(boolean debug);

    public native void setAppId(String version);

    public native void initUserSetTag();

    public native int emvProcessFlow1(EmvTransData data);

    public native int emvProcessFlow2(byte exFlag, byte[] resp, byte[] arpc, byte[] procAfterEcHasMsgOn_SeeOnline71);

    public native int setEmvOfflineCipher(byte[] randNum, byte[] pwd);

    public native List<byte[]> readEcLog(boolean isLoadLog, byte[] index);

    public native List<byte[]> readEcLoadLog(boolean isLoadLog, byte[] index);

    public native byte[] getPayWaveResult();

    public native byte[] getIccReadTLV(byte[] tagList, boolean isForPurePlatformReport);

    public native boolean getSignNeed();

    public native int getEmvContectLessMode();

    public native int getQPBOCErrCode();

    public native int setCapk(byte[] capk, int capkLen);

    public native int newSetCapk(byte[] pNewCapk, int iLen);

    public native int delOneCapk(byte[] keyIndex, int isDefault);

    public native int newDelOneCapk(byte[] keyIndex, int isDefault);

    public native void newDelAllCapk();

    public native void delAllCapk();

    public native int getCapkNum();

    public native int newGetCapkNum();

    public native List<byte[]> getCapkList();

    public native List<byte[]> newGetCapkList();

    public native int setAid(byte[] aid, int isDefault);

    public native int newSetAid(byte[] aid, int len);

    public native int delOneAid(byte[] aid, int isDefault);

    public native int newDelOneAid(byte[] aid, int len);

    public native void newDelAllAid();

    public native void delAllAid();

    public native int getAidNum();

    public native int newGetAidNum();

    public native List<byte[]> getAidList();

    public native List<byte[]> newGetAidList();

    public native int setDrl(DynamicReaderLimit[] pDrlParam, int iNum);

    public native int selectAidFirst(boolean isPSE, byte kernelType, byte[] contactlessFudan);

    public native int setIccConfigTLV(byte[] iccType, byte[] iccConfig, int iccConfigLen);

    public native byte[] secondAuthorize(byte[] inBuffer, int iInLen);

    public native int setTerminalAttribute(byte[] pCapab, int arg1);

    public native int setContactAAC();

    public native int contactlessAppendPureAidIntoKernel(byte kernelType, byte[] pAid);

    public native int setForBOCHK(boolean flag);

    public native int setPureKernelCapab(byte[] mask);

    public static native void setMbcardCertSupport(boolean flag);

    public native static void setExternalReader(int type);

    /**
     * Only the public overload below calls this, after the listener, fetch handler and init() are
     * in place.
     */
    private native byte[] startEmv(byte[] config, int config_length, boolean is_user_pinpad, byte[] datain);

    // 注册外部读卡设备，非空时内核切换为外部读卡器
    public static void setEmvExternalDevice(EmvSmartPosExternal device) {
        // Passing null only clears the field; no setExternalReader call is made, so the reader
        // type set earlier is not reset here.
        if (device != null) {
            setExternalReader(1);
        }
        externalDevice = device;
    }

    //由JNI层调用，将APDU转发给外部读卡设备
    public int jniSmartposApdu(byte[] input, int input_length, byte[] output, int[] output_length) {
        // With no device registered it answers -1 without writing to output or output_length.
        if (externalDevice != null)
            return externalDevice.smartPosApdu(input, input_length, output, output_length);
        return -1;
    }

    public int jniOfflinePin(byte[] randNum, int type) {
        // externalDevice is dereferenced without a check, so a device must be registered before
        // the kernel asks for an offline PIN.
        return externalDevice.offlinePin(randNum, type);
    }

    public byte[] startEmv(byte[] config, int config_length, boolean is_user_pinpad, byte[] datain, EmvFetchDataHandler handler, OnEmvL2Listener emvL2Listener) {
        // The listener and handler are stored before init() and the native start, so callbacks and
        // data fetches raised during the native call find them in place; the native result is
        // returned unchanged.
        listener = emvL2Listener;
        FetchDataDeal.getInstance().setEmvFetchDataHandler(handler);
        init();
        return startEmv(config, config_length, is_user_pinpad, datain);
    }

    public int emvProcessFlow1(EmvTransData data, OnEmvL2Listener emvL2Listener) {
        // Replaces the static listener so callbacks raised during this flow go to emvL2Listener.
        listener = emvL2Listener;
        return emvProcessFlow1(data);
    }

    //以下函数用于应答回调，释放正在等待的JNI调用
    public void onSetRequestAmountResponse(String amount) {
        // None of the onSet*Response methods checks which prompt is pending; any of them releases
        // the current latch. With nothing pending the answer is dropped, and a null amount makes
        // jniInputAmount return "-1".
        if (latch == null) return;
        response = amount;
        latch.countDown();
    }

    public void onSetSelAppResponse(int response) { //<<<<<<=======应用选择
        if (latch == null) return;
        // The parameter shadows the static field, so this.response reaches the static one; index 2
        // is stored as "2" and jniSelApp returns it as is.
        this.response = String.valueOf(response);
        latch.countDown();
    }

    public void onSetConfirmEcSwitchResponse(boolean isOK) {
        if (latch == null) return;
        // Yes is encoded as "1" and no as "-1", the same encoding used by the card-number,
        // certificate, read-again, final-app and prompt answers.
        response = isOK ? "1" : "-1";
        latch.countDown();
    }

    public void onSetConfirmCardNoResponse(boolean isOk) {
        if (latch == null) return;
        response = isOk ? "1" : "-1";
        latch.countDown();
    }

    public void onSetCertVerifyResponse(boolean isOK) {
        if (latch == null) return;
        response = isOK ? "1" : "-1";
        latch.countDown();
    }

    public void onSetPinInputResponse(boolean isPinInputSuccess, boolean isAmountNeedReInput) {
        if (latch == null) return;
        // Success with isAmountNeedReInput gives "0" and plain success gives "1"; on failure
        // response stays null, so jniInputPwd returns "-1".
        if (isPinInputSuccess) {
            response = isAmountNeedReInput ? "0" : "1";
        }
        latch.countDown();
    }

    public void onSetReadCardAgainResponse(boolean shouldReadCardGetDataAgain) {
        if (latch == null) return;
        response = shouldReadCardGetDataAgain ? "1" : "-1";
        latch.countDown();
    }

    public void onSetAfterFinalSelectedAppResponse(boolean shouldReadCardGetDataAgain) {
        if (latch == null) return;
        response = shouldReadCardGetDataAgain ? "1" : "-1";
        latch.countDown();
    }

    public void onSetPromptResponse(boolean isSuccess) {  //JNI层在此阻塞等待，得到响应才继续
        if (latch == null) return;
        response = isSuccess ? "1" : "-1";
        latch.countDown();
    }

    public void onSetRemoveCardResponse() { //JNI层在此阻塞等待，得到响应才继续
        if (latch == null) return;
        // Always answers "1"; there is no negative outcome for card removal.
        response = "1";
        latch.countDown();
    }

    /**
     * Builds one CandidateAppInfo and one display name per appList entry, appending both in
     * appList order, so a chosen index refers to the same position in both lists and in appList.
     */
    public String jniSelApp(boolean isFirstSelect, byte[][] appList) {
        // Without a list or a listener the user is never asked and "-1" is returned.
        if (appList == null || listener == null) return "-1";
        List<CandidateAppInfo> appInfoList = new ArrayList<>();
        List<String> appNameList = new ArrayList<>();
        AppInfo info = new AppInfo();
        info.setIsFirstSelect(isFirstSelect);
        for (byte[] app : appList) {
            CandidateAppInfo candidateAppInfo = new CandidateAppInfo();
            // Each entry is TLV data turned to hex and searched once per EMV tag, taking the first
            // match: 9F06 AID, 50 label, 9F12 preferred name, 87 priority, 5F2D language, 9F11
            // issuer code table index; absent tags leave the field unset.
            List<String> tmp = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(app), "9f06");
            if (!tmp.isEmpty()) {
                candidateAppInfo.setAid(ByteUtils.hexString2ByteArray(tmp.get(0)));
            }
            tmp = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(app), "50");
            if (!tmp.isEmpty()) {
                candidateAppInfo.setAppLabel(ByteUtils.hexString2ByteArray(tmp.get(0)));
            }
            tmp = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(app), "9f12");
            if (!tmp.isEmpty()) {
                candidateAppInfo.setPreferName(ByteUtils.hexString2ByteArray(tmp.get(0)));
            }
            tmp = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(app), "87");
            if (!tmp.isEmpty()) {
                // Priority and code table index keep only the first value byte.
                candidateAppInfo.setPriority(ByteUtils.hexString2ByteArray(tmp.get(0))[0]);
            }
            tmp = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(app), "5f2d");
            if (!tmp.isEmpty()) {
                candidateAppInfo.setLangPrefer(ByteUtils.hexString2ByteArray(tmp.get(0)));
            }
            tmp = TlvUtils.decodingTLV(ByteUtils.byteArray2HexString(app), "9f11");
            if (!tmp.isEmpty()) {
                candidateAppInfo.setIcti(ByteUtils.hexString2ByteArray(tmp.get(0))[0]);
            }
            appInfoList.add(candidateAppInfo);
            String showName = "";
            // The preferred name is shown only when the code table index is 1. For example, 9F12
            // present with 9F11 = 02 falls back to the label. With neither a usable preferred name
            // nor a label, the AID bytes are decoded as ASCII.
            if (candidateAppInfo.getPreferName() != null && candidateAppInfo.getIcti() == 1) {
                showName = ByteUtils.asciiByteArray2String(candidateAppInfo.getPreferName());
            } else if (candidateAppInfo.getAppLabel() != null) {
                showName = ByteUtils.asciiByteArray2String(candidateAppInfo.getAppLabel());
            } else {
                showName = ByteUtils.asciiByteArray2String(candidateAppInfo.getAid());
            }
            appNameList.add(showName);
        }
        info.setAppNameList(appNameList);
        info.setAppInfoList(appInfoList);
        response = null;
        // The latch exists before the listener is called, so an answer given synchronously inside
        // onSelApp has already counted it down and await() returns at once.
        latch = new CountDownLatch(1);
        listener.onSelApp(info);
        try {
            // Blocks with no timeout until an onSet*Response call releases the latch; an interrupt
            // ends the wait early with whatever response holds, usually null and so "-1".
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Cleared so answers arriving after this point are ignored rather than counted against the
        // next prompt.
        latch = null;
        //返回选中应用的索引
        return response == null ? "-1" : "" + response;
    }

    public String jniCerVerify(int certType, String certNo) {
        final String cerTypePair[] = {"身份证", "军官证", "护照", "入境证", "临时身份证", "其它"};
        if (listener == null) return "-1";
        CerInfo info = new CerInfo();
        // certType indexes the six names, so it must be 0 to 5; any other value throws
        // ArrayIndexOutOfBoundsException before the listener is called.
        info.setCerName(cerTypePair[certType]);
        info.setCerNo(certNo);
        response = null;
        latch = new CountDownLatch(1);
        listener.onCertVerify(info);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否验证成功
        return response == null ? "-1" : "" + response;
    }

    public String jniInputPwd(String amount, int pinTryCount, int iccEncryptWay) {
        if (listener == null) return "-1";
        // The answer is "1" for PIN entered, "0" for PIN entered with the amount to be re-entered,
        // or "-1".
        InputPwdInfo info = new InputPwdInfo();
        info.setAmount(amount);
        info.setPinTryCount(pinTryCount);
        info.setIccEncryptWay(iccEncryptWay);
        response = null;
        latch = new CountDownLatch(1);
        listener.onCardHolderInputPin(info);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否输密和金额是否改变
        return response == null ? "-1" : "" + response;//-1 按cancel
    }

    public String jniConfirmCardNo(String cardNo) {
        if (listener == null) return "-1";
        ConfirmCardNoInfo info = new ConfirmCardNoInfo();
        info.setCardNo(cardNo);
        response = null;
        latch = new CountDownLatch(1);
        listener.onConfirmCardNo(info);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否确认卡号
        return response == null ? "-1" : "" + response;
    }

    public String jniInputAmount() {
        if (listener == null) return "-1";
        // Returns the amount text exactly as given to onSetRequestAmountResponse.
        response = null;
        latch = new CountDownLatch(1);
        listener.onRequestAmount();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为输入的金额
        return response == null ? "-1" : "" + response;
    }

    public String jniConfirmEcSwitch() {
        if (listener == null) return "-1";
        response = null;
        latch = new CountDownLatch(1);
        listener.onConfirmEcSwitch();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否确认切换
        return response == null ? "-1" : "" + response;
    }

    public String jniReadCardAgain(byte mode) {
        if (listener == null) return "-1";
        ReadCardAgainInfo info = new ReadCardAgainInfo();
        // mode is passed through to the app untouched.
        info.setMode(mode);
        response = null;
        latch = new CountDownLatch(1);
        listener.onReadCardAgain(info);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否确认再读卡信息
        return response == null ? "-1" : "" + response;
    }

    public String jniAfterFinalSelectedApp() {
        if (listener == null) return "-1";
        response = null;
        latch = new CountDownLatch(1);
        listener.onAfterFinalSelectedApp();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否确认按交易继续处理
        return response == null ? "-1" : "" + response;
    }

    public String jniPrompt(int promptId) {
        if (listener == null) return "-1";
        response = null;
        latch = new CountDownLatch(1);
        // promptId is forwarded untouched; the answer is "1" or "-1".
        listener.onPrompt(promptId);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否确认提示信息
        return response == null ? "-1" : "" + response;
    }

    public String jniRemoveCard() {
        if (listener == null) return "-1";
        response = null;
        // Normally answered by onSetRemoveCardResponse with "1"; "-1" comes back when no listener
        // is set or the wait ends with response still null.
        latch = new CountDownLatch(1);
        listener.onRemoveCard();
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        latch = null;
        //返回值为是否完成撤卡动作
        return response == null ? "-1" : "" + response;
    }

}
