/*
 * Runs one card operation and returns its outcome as eight strings. PassOperation maps an int code
 * to an OperationType and packs the amount, references, print and flag options and settings into a
 * Bundle. It gets a request id through the inherited RqUID helpers and hands the bundle to
 * doTransaction. The answer's fields, or a local error code, are copied into operationResult. That
 * field is shared by every call on the same instance, such as INSTANCE, so each call overwrites
 * the array the previous call returned. The shorter overloads fill in defaults and delegate to the
 * nine-argument form.
 */
package com.veldenia.zposapi;

import android.content.Context;
import android.os.Bundle;

import com.veldenia.zposextlib.ipc.Flag;
import com.veldenia.zposextlib.ipc.OperationType;
import com.veldenia.zposextlib.ipc.PrintCard;
import com.veldenia.zposlogerapi.ZLog;

import java.io.IOException;
import java.util.EnumSet;
import java.util.UUID;

public class Operation extends BaseOperation {


    /**
     * Shared instance; SelectBankActivity reads its list of available cards from here.
     */
    public final static Operation INSTANCE = new Operation();

    /**
     * Slot order of the returned array: 0 status code, 1 status text, 2 TrnRefId, 3 CATI, 4 Check,
     * 5 Bank, 6 DocumentNumber, 7 AuthCode. Every call refills and returns this same array object.
     */
    private String[] operationResult = {"", "", "", "", "", "", "", ""};

    private OperationType mOperationType;

    public Operation() {
        super();
    }

    /**
     * Null or empty TrnRefId, CATI and AuthCode, and a non-positive Amt, are left out of the
     * request bundle rather than sent. settings is added only when it is non-null. An IOException
     * is not thrown to the caller; it becomes status 996.
     */
    public String[] PassOperation(Context context, int opType,
                                  double Amt, String TrnRefId, String CATI,
                                  PrintCard printCard, EnumSet<Flag> options, String AuthCode, String[] settings) {

        ZLog.init(context);

        // Codes 0 to 10 select an operation type; for example, 1 gives MerchandisePurchase and 7
        // gives EchoTest. Any other value, such as -1 or 11, becomes Unknown and is answered
        // locally with 997 without calling doTransaction.
        switch (opType) {
            case 0:
                mOperationType = OperationType.TechReversal;
                break;

            case 1:
                mOperationType = OperationType.MerchandisePurchase;
                break;

            case 2:
                mOperationType = OperationType.CustomerReversal;
                break;

            case 3:
                mOperationType = OperationType.Return;
                break;

            case 4:
                mOperationType = OperationType.BatchClose;
                break;
            case 5:
                mOperationType = OperationType.Init;
                break;
            case 6:
                mOperationType = OperationType.BatchInq;
                break;
            case 7:
                mOperationType = OperationType.EchoTest;
                break;
            case 8:
                mOperationType = OperationType.PreAuth;
                break;
            case 9:
                mOperationType = OperationType.CustomerReversalPreAuth;
                break;
            case 10:
                mOperationType = OperationType.PreAuthAdvice;
                break;
            default:
                mOperationType = OperationType.Unknown;
                break;
        }

        ZLog.add("zPOS-api.lib", "Получена операция: " + mOperationType.toString());

        Bundle b = new Bundle();

        // opType, printCard and options are always put, even when options is null, as in the short
        // overloads.
        b.putSerializable("opType", mOperationType);
        b.putSerializable("printCard", printCard);
        b.putSerializable("options", options);

        if (settings != null) {
            b.putStringArray("settings", settings);
        }

        String pResCode = "";
        String pResText = "";
        String pResTrnRefId = "";
        String pResCATI = "";
        String pResCheck = "";
        String pResBank = "";
        String pResDocumentNumber = "";
        String pResAuthCode = "";


        try {

            if (mOperationType != OperationType.Unknown){
                // Only these six types get a new random UUID passed to writeRqUID. TechReversal,
                // BatchClose, Init, BatchInq and EchoTest do not.
                if (mOperationType == OperationType.MerchandisePurchase || mOperationType == OperationType.Return || mOperationType == OperationType.CustomerReversal ||
                        mOperationType == OperationType.CustomerReversalPreAuth || mOperationType == OperationType.PreAuth || mOperationType == OperationType.PreAuthAdvice) {

                    String RqUID = UUID.randomUUID().toString();
                    writeRqUID(RqUID, context);

                }

                // Zero and negative amounts are omitted, so BatchClose called with 0.0 sends no
                // Amt key.
                if (Amt > 0.0) {
                    b.putDouble("Amt", Amt);
                }

                if (TrnRefId != null && !TrnRefId.equals("")) {
                    b.putString("TrnRefId", TrnRefId);
                }
                if (CATI != null && !CATI.equals("")) {
                    b.putString("CATI", CATI);
                }

                if (AuthCode != null && !AuthCode.equals("")) {
                    b.putString("AuthCode", AuthCode);
                }


                // readRqUID is used only when isNeedRqUID accepts the type. Otherwise, or when
                // that read gives an empty string, readRqUIDSp supplies the value, so the bundle
                // always carries the RqUID key.
                String RqUID = "";

                if (isNeedRqUID(mOperationType)) {
                    RqUID = readRqUID(context);
                }

                if (RqUID.equals("")) {
                    RqUID = readRqUIDSp(context);
                }

                b.putString("RqUID", RqUID);

                // Only TechReversal receives the value from getLastCardStatusCode, under the key
                // LastAPIStatusCode. Each answered transaction below records its StatusCode
                // through setLastCardStatusCode.
                if (mOperationType == OperationType.TechReversal) {
                    String LastCardStatusCode = getLastCardStatusCode(context);
                    b.putString("LastAPIStatusCode", LastCardStatusCode);
                }


                // The Bundle that comes back, or null, decides which result path is taken below.
                // The third argument is the fixed value 600.
                Bundle responseData = doTransaction(mOperationType, b, context, 600);

                // A null answer gives code 998 and leaves all reference fields empty.
                if (responseData == null) {
                    pResCode = "998";
                    pResText = "Превышен интервал ожидания ответа от платежного приложения";
                } else {

                    // Bundle.getString returns null for absent keys, so any of these result slots
                    // may hold null rather than an empty string.
                    pResCode = responseData.getString("StatusCode");
                    pResText = responseData.getString("StatusDesc");
                    pResTrnRefId = responseData.getString("TrnRefId");
                    pResCATI = responseData.getString("CATI");
                    pResCheck = responseData.getString("Check");
                    pResBank = responseData.getString("Bank");
                    pResDocumentNumber = responseData.getString("DocumentNumber");
                    pResAuthCode = responseData.getString("AuthCode");

                    // The code is stored only when an answer arrived, so null answers (998),
                    // unknown types (997) and IO failures (996) leave the previously saved code
                    // unchanged.
                    setLastCardStatusCode(context, pResCode);
                }

            }else {
                pResCode = "997";
                pResText = "Неизвестная операция";
            }

        }catch (IOException e){
            // An IOException from any step in the try ends here with code 996 and is logged
            // together with the exception.
            pResCode = "996";
            pResText = "Невозможно выполнить операцию";
            ZLog.add("zPOS-api.lib", "read/write exception: " + e.getMessage(), e);
        }

        // Every path copies all eight values, so no slot keeps a value from an earlier call; slots
        // that were never filled get the empty defaults set above.
        operationResult[0] = pResCode;
        operationResult[1] = pResText;
        operationResult[2] = pResTrnRefId;
        operationResult[3] = pResCATI;
        operationResult[4] = pResCheck;
        operationResult[5] = pResBank;
        operationResult[6] = pResDocumentNumber;
        operationResult[7] = pResAuthCode;

        return operationResult;
    }

    public String[] PassOperation(Context context, int opType,
                                  double Amt, String TrnRefId, String CATI,
                                  PrintCard printCard, EnumSet<Flag> options, String AuthCode) {

        // Same as the full form but with no settings, so the bundle has no "settings" key.
        return PassOperation(context, opType, Amt, TrnRefId, CATI, printCard, options, AuthCode, null);
    }

    /**
     * The short overloads default to PrintCard.PRINT, null options and empty strings, which the
     * full form leaves out of the bundle. The forms without Amt pass 0.0, which is also omitted.
     */
    public String[] PassOperation(Context context, int opType, double Amt) {
        return PassOperation(context, opType, Amt, "", "", PrintCard.PRINT, null, "");
    }

    public String[] PassOperation(Context context, int opType) {
        return PassOperation(context, opType, 0.0, "", "", PrintCard.PRINT, null, "");
    }

    public String[] PassOperation(Context context, int opType, PrintCard printCard) {
        return PassOperation(context, opType, 0.0, "", "", printCard, null, "");
    }

    public String[] PassOperation(Context context, int opType,
                                  double Amt, PrintCard printCard) {
        return PassOperation(context, opType, Amt, "", "", printCard, null, "");
    }


    public String[] PassOperation(Context context, int opType,
                                  double Amt, String TrnRefId, String CATI) {
        return PassOperation(context, opType, Amt, TrnRefId, CATI, PrintCard.PRINT, null, "");
    }

    public String[] PassOperation(Context context, int opType,
                                  double Amt, String TrnRefId) {
        return PassOperation(context, opType, Amt, TrnRefId, "", PrintCard.PRINT, null, "");
    }

    public String[] PassOperation(Context context, int opType,
                                  double Amt, String TrnRefId, String CATI, PrintCard printCard) {
        return PassOperation(context, opType, Amt, TrnRefId, CATI, printCard, null, "");
    }

}
