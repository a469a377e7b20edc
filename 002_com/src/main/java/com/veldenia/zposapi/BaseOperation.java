/*
 * Sends payment operations as Bundles over IPC to installed card apps whose process name starts
 * with a fixed prefix, and returns or merges their replies. doTransaction registers a local
 * receiver and rebuilds the found-card list through findCards, filling the app-info cache on first
 * use. Depending on the operation type, it then sends to every card app and merges the replies,
 * sends to one card app (the user picks through SelectBankActivity when several exist), or sends
 * to the card app remembered from the last purchase-like operation. The user's choice comes back
 * as a local broadcast, which sets mSelectedCard and releases the latch that
 * showUserSelectCardsActivity waits on. Request ids, the last status code and the last card app id
 * are kept in SharedPreferences, and some of them also in small files under the app's files
 * directory.
 */
package com.veldenia.zposapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldenia.zposapi.listview.ListViewSimpleItemInfo;
import com.veldenia.zposextlib.ipc.AppInfo;
import com.veldenia.zposextlib.ipc.OperationType;
import com.veldenia.zposextlib.ipc.client.IPCClient;
import com.veldenia.zposlogerapi.ZLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseOperation {
    public static final String TAG = "zPOS-api.lib";
    /**
     * Card apps found by the latest findCards call, in the package manager's order, each taking
     * its display name and flag from the first matching mTableCards prefix; cleared and refilled
     * on every findCards.
     */
    private final List<CardsItem> mFindCards = new ArrayList<>(4);
    /**
     * App info keyed by card app id; getAppsInfo in map mode puts only entries whose additional
     * info parsed into bank names, and doTransaction fills it only while it is empty.
     */
    private final Map<String, AppInfo> mCardsInfo = new HashMap<>(4);
    /**
     * Set to false when the request settings contain DISABLE_MULTI_CARD, which makes
     * getAvailableCards list only the first card; reset to true at the start of every
     * doTransaction.
     */
    private boolean mIsMultiCard = true;

    /**
     * Created anew by each showUserSelectCardsActivity call and counted down once by the receiver
     * when the selection broadcast arrives.
     */
    private CountDownLatch mWaitUser;
    /**
     * Result of the user's selection; null means nothing was chosen, which doTransaction turns
     * into the cancel reply.
     */
    private CardsItem mSelectedCard;

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZLog.add(TAG, "receive local broadcast: " + intent);
            String s = "";
            if(intent != null) {
                s = intent.getAction();
            }

            // The index is a position in mFindCards, so the list shown to the user must keep that
            // order; a missing extra gives -1 and counts as no choice.
            if(s.equals("zposapiSelectCards")) {
                int ind = intent.getIntExtra("index", -1);
                if(ind >= 0) {
                    mSelectedCard = mFindCards.get(ind);
                    ZLog.add(TAG, "Выбран кард: " + mSelectedCard);
                } else {
                    mSelectedCard = null;
                    ZLog.add(TAG, "Кард не выбран");
                }
                // Counted down only after mSelectedCard is set, so the thread woken in
                // showUserSelectCardsActivity reads the new choice.
                mWaitUser.countDown();
            }
        }
    };

    /**
     * Pairs a card app id (or, in mTableCards, an id prefix) with a display name and a flag
     * telling getAvailableCards to keep that name instead of the one from app info.
     */
    private static class CardsItem {
        private final String appId;
        private final String displayName;
        private final boolean isIgnoreAddInfo;

        public CardsItem(final String appId, final String displayName, final boolean isIgnoreAddInfo) {
            this.appId = appId;
            this.displayName = displayName;
            this.isIgnoreAddInfo = isIgnoreAddInfo;
        }

        public String getAppId() {
            return appId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public boolean getIsIgnoreAddInfo() {
            return isIgnoreAddInfo;
        }

        @Override
        public String toString() {
            return "CardsItem{" +
                    "appId='" + appId + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", isIgnoreAddInfo=" + isIgnoreAddInfo +
                    '}';
        }
    }

    /**
     * Prefixes checked in order by findCards, where the first match wins; an id ending in ".MTB"
     * after the sunmiP part matches the second entry, and any other id under the sunmiP part falls
     * through to the third.
     */
    private final List<CardsItem> mTableCards = new ArrayList<>(4);

    protected BaseOperation() {
        mTableCards.add(new CardsItem("com.veldenia.zpos.card.BPC", "БПЦ", false));
        mTableCards.add(new CardsItem("com.veldenia.zpos.card.sunmiP.MTB", "МТБанк", true));
        mTableCards.add(new CardsItem("com.veldenia.zpos.card.sunmiP.", "Другие банки", false));
    }

    /**
     * Stores the id twice; readRqUID reads back only the file copy and readRqUIDSp only the
     * preferences copy.
     */
    protected void writeRqUID(final String RqUID, final Context context) throws IOException {
        writeRqUIDSp(RqUID, context);
        writeFile("rqUID", RqUID, context);
    }

    protected String readRqUID(final Context context) throws IOException {
        return readFile("rqUID", context);
    }

    private SharedPreferences sPref;
    private void writeRqUIDSp(final String RqUID, final Context context) {
        sPref = context.getSharedPreferences("RqUID", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("RqUID", RqUID);
        ed.apply();
        ZLog.add(TAG, "File RqUID in SP is written");
    }

    /**
     * Returns the literal string "null", not a null reference, when nothing was stored.
     */
    protected String readRqUIDSp(final Context context) {
        sPref = context.getSharedPreferences("RqUID", Context.MODE_PRIVATE);
        String res = sPref.getString("RqUID", "null");
        ZLog.add(TAG, "File RqUID in SP: " + res);
        return res;
    }

    /**
     * True only for these four types; every other type, PreAuth included, gives false.
     */
    protected boolean isNeedRqUID(final OperationType operationType) {
        boolean res = false;
        switch (operationType) {
            case TechReversal:
            case CustomerReversal:
            case MerchandisePurchase:
            case Return:
                res = true;
                break;
        }
        return res;
    }

    /**
     * Older overload: it binds to whichever matching app comes last in the installed-app list, and
     * if none matches, cardAppId stays empty and is passed to bindService as is; any failure
     * yields null.
     */
    private Bundle sendAndWait(Bundle bo, final Context context, final int responseTimeOut) {
        Bundle bout = null;
        String cardAppId = "";
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app : apps){
            String appName = app.processName;
            if(appName.startsWith("com.veldenia.zpos.card.")) {
                cardAppId = app.processName;
                ZLog.add(TAG, "App ID to bind: " + cardAppId);
            }
        }

        try {
            // An interrupt during binding is only logged, and the send below is still attempted.
            IPCClient.INSTANCE.bindService(context, cardAppId, 5L);
        } catch (InterruptedException e) {
            ZLog.add(TAG, "bindService error, " + e.getMessage());
        }

        try {
            // The operation Bundle travels as the Message data with what set to 1; the reply
            // Bundle comes back from sendAndWaitResponse.
            Message msg = Message.obtain(null, 1);
            msg.setData(bo);

            bout = IPCClient.INSTANCE.sendAndWaitResponse(msg, responseTimeOut);
            ZLog.add(TAG, "ответ от Card Id:" + msg.arg2);
            // Reached only when sendAndWaitResponse returns without throwing, so unbinding follows
            // a received response.
            IPCClient.INSTANCE.unbindService();
            ZLog.add(TAG, "Response is received.");
        } catch (RemoteException e) {
            ZLog.add(TAG,"Send operation - remote error: ", e);
        } catch (InterruptedException e) {
            ZLog.add(TAG,"Send operation  - interrupted error: ", e);
        } catch (Exception e) {
            ZLog.add(TAG,"Send operation: ", e);
        }
        return bout;
    }

    @Deprecated
    public AppInfo getAppInfo(final Context context) {
        ZLog.add(TAG, "Получена операция: " + OperationType.GetAppInfo.toString());
        AppInfo ai = null;
        Bundle bo = new Bundle();
        bo.putSerializable("opType", OperationType.GetAppInfo);

        Bundle bout;
        try {
            bout = sendAndWait(bo, context, 10);
        } catch (Exception e) {
            return ai;
        }
        if(bout == null){
            return ai;
        }

        ai = (AppInfo) bout.getSerializable("appInfo");
        return ai;
    }

    /**
     * Refreshes the card list, then collects every card app's AppInfo; failures for a single card
     * are logged inside getAppsInfo, so the list may be partial, and it is empty when no card app
     * is installed.
     */
    public List<AppInfo> getAppsInfo(final Context context) {
        ZLog.add(TAG, "Получена операция: " + OperationType.GetAppInfo.toString());
        List<AppInfo> lai = new ArrayList<>();
        try {
            findCards(context);
            getAppsInfo(context, lai, null);
        } catch (Exception e){
            ZLog.add(TAG, "error get appInfo", e);
        }
        return lai;
    }

    /**
     * Defaults to "0" when no code was stored; setLastCardStatusCode writes the same preferences
     * file and key.
     */
    protected String getLastCardStatusCode(final Context context){
        SharedPreferences sPref = context.getSharedPreferences("LastAPIStatusCode", Context.MODE_PRIVATE);
        String t = sPref.getString("lastAPIStatusCode", "0");
        return t;
    }
    protected void setLastCardStatusCode(final Context context, final String lastCardStatusCode){
        SharedPreferences sPref = context.getSharedPreferences("LastAPIStatusCode", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("lastAPIStatusCode", lastCardStatusCode);
        ed.apply();
    }

    /**
     * Preferences are applied first, then a file named with the host package appended is written;
     * that write can throw after the preference is already saved.
     */
    private void setLastCardAppId(final Context context, final String appId) throws IOException {
        SharedPreferences sPref = context.getSharedPreferences("LastCardAppId", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("appId", appId);
        ed.apply();
        writeFile("LastCardAppId."+context.getApplicationContext().getPackageName(), appId, context);
    }

    /**
     * Falls back to the file only when the preference is missing or empty; a missing file makes
     * FileReader throw, which the reversal branch of doTransaction catches.
     */
    private String getLastCardAppId(final Context context) throws IOException {
        SharedPreferences sPref = context.getSharedPreferences("LastCardAppId", Context.MODE_PRIVATE);
        String p = sPref.getString("appId", null);
        if(p == null || p.isEmpty()){
            p = readFile("LastCardAppId."+context.getApplicationContext().getPackageName(), context);
        }
        return p;
    }

    /**
     * Returns the card app's reply or a locally built status Bundle, and throws IOException when
     * no card app is installed; the receiver stays registered for the whole call and the finally
     * block always unregisters it.
     */
    protected Bundle doTransaction(final OperationType operationType, final Bundle bo, final Context context, final int responseTimeOut) throws IOException {
        String lastCardAppId = null;
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(localReceiver, new IntentFilter("zposapiSelectCards"));
            findCards(context);

            // Fetched only while the map is empty, so it is repeated on each call as long as no
            // card app returned parseable bank names.
            if(mCardsInfo.size() == 0) {
                getAppsInfo(context, null, mCardsInfo);
            }

            // A settings read error is logged and leaves multi-card enabled.
            try {
                mIsMultiCard = true;
                String[] sett = bo.getStringArray("settings");
                if(sett != null){
                    mIsMultiCard = !Arrays.asList(sett).contains("DISABLE_MULTI_CARD");
                }
            } catch (Exception e){
                ZLog.add(TAG, "read settings error: " + e.getMessage(), e);
            }

            // Cleared before any selection so that a choice from an earlier call cannot leak into
            // this one.
            mSelectedCard = null;
            if(mFindCards.size() <= 0){
                throw new IOException("cards not found");
            }

            lastCardAppId = mFindCards.get(0).getAppId();

            switch (operationType) {
                case Init:
                case BatchInq:
                case BatchClose: {
                    // With a single card, its reply is returned unmerged.
                    if(mFindCards.size() == 1){
                        return sendAndWait(mFindCards.get(0).getAppId(), bo, context, responseTimeOut);
                    }

                    // Sends to every card in turn and merges: the status is the first non-"0" code
                    // seen, while a missing reply forces "998". For example, replies "0" then "05"
                    // give "05", "05" then "0" give "05", and a null reply followed by "0" gives
                    // "998".
                    Bundle b = new Bundle();
                    String code = "";
                    StringBuilder desc = new StringBuilder();
                    StringBuilder check = new StringBuilder();
                    StringBuilder dn = new StringBuilder();
                    for (CardsItem item : mFindCards) {
                        Bundle bout = sendAndWait(item.getAppId(), bo, context, responseTimeOut);
                        if (bout == null) {
                            code = "998";
                            desc.append(String.format("%s: %s=%s\n", item.getDisplayName(), code, "Превышен интервал ожидания ответа от платежного приложения"));
                        } else {
                            if (code.isEmpty() || code.equals("0")) {
                                code = bout.getString("StatusCode");
                            }
                            // Each card adds one line of the form name: code=description, so the
                            // merged description lists every card.
                            desc.append(String.format("%s: %s=%s\n", item.getDisplayName(), bout.getString("StatusCode"), bout.getString("StatusDesc")));
                            if (!"".equals(bout.getString("Check"))) {
                                check.append(bout.getString("Check"));
                                check.append("\n");
                            }
                            // Document numbers are joined with a trailing separator, for example
                            // "12;34;".
                            if (!"".equals(bout.getString("DocumentNumber"))) {
                                dn.append(bout.getString("DocumentNumber"));
                                dn.append(";");
                            }
                        }
                    }
                    b.putString("StatusCode", code);
                    b.putString("StatusDesc", desc.toString());
                    b.putString("Check", check.toString());
                    b.putString("DocumentNumber", dn.toString());
                    return b;
                }


                case MerchandisePurchase:
                case Return:
                case PreAuth:
                case CustomerReversalPreAuth:
                case PreAuthAdvice:
                case EchoTest:
                {
                    String appId = null;
                    // With several cards the user must choose: an interrupt or the 30-second
                    // timeout returns the timeout reply, and a null choice returns the cancel
                    // reply.
                    if(mFindCards.size() > 1) {
                        CardsItem ci;
                        try {
                            ci = showUserSelectCardsActivity(context);
                        } catch (InterruptedException | TimeoutException e) {
                            return timeoutOperationByUser();
                        }

                        if(ci == null){
                            return cancelOperationByUser();
                        }

                        appId = ci.getAppId();
                    } else {
                        appId = mFindCards.get(0).getAppId();
                    }

                    // Saved before sending, so a later reversal goes to this card app even if this
                    // send fails; EchoTest leaves the stored id unchanged.
                    if (!operationType.equals(OperationType.EchoTest)) {
                        setLastCardAppId(context, appId);
                    }
                    return sendAndWait(appId, bo, context, responseTimeOut);
                }


                case TechReversal:
                case CustomerReversal: {
                    // Reversals go to the card app saved by the last purchase-like operation, not
                    // to a fresh choice.
                    try {
                        lastCardAppId = getLastCardAppId(context);
                    } catch (Exception e) {
                        ZLog.add(TAG, e.getMessage(), e);
                        // When reading the saved id fails, the sole card is used, or null when
                        // there are several, so the user is asked.
                        lastCardAppId = mFindCards.size() == 1 ? mFindCards.get(0).getAppId() : null;
                    }
                    if (lastCardAppId == null || lastCardAppId.isEmpty()) {
                        ZLog.add(TAG, "appId не найден для выполнения операции отмена (показываем выбор): " + operationType);

                        CardsItem ci;
                        try {
                            ci = showUserSelectCardsActivity(context);
                        } catch (InterruptedException | TimeoutException ex) {
                            return timeoutOperationByUser();
                        }

                        if(ci == null){
                            return cancelOperationByUser();
                        }
                        lastCardAppId = ci.getAppId();
                    }
                    return sendAndWait(lastCardAppId, bo, context, responseTimeOut);
                }

                // Types not listed above are not sent at all and get status "997".
                default: {
                    Bundle b = new Bundle();
                    b.putString("StatusCode", "997");
                    b.putString("StatusDesc", "Неизвестная операция");
                    return b;
                }
            }
        } finally {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
        }
    }

    /**
     * Synchronized on this instance because it clears and refills the shared mFindCards list.
     * Process names under the card prefix that match no table entry are skipped. Only when none
     * matched is the last matching app added under a generic name, with its flag set to true.
     */
    private synchronized void findCards(final Context context) {
        String cardAppId = "";

        mFindCards.clear();
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo app : apps){
            String appName = app.processName;
            if(appName.startsWith("com.veldenia.zpos.card.")) {
                cardAppId = app.processName;
                ZLog.add(TAG, "App ID to bind: " + cardAppId);

                for (CardsItem item : mTableCards) {
                    if (cardAppId.startsWith(item.getAppId())) {
                        mFindCards.add(new CardsItem(cardAppId, item.getDisplayName(), item.getIsIgnoreAddInfo()));
                        break;
                    }
                }
            }
        }

        if(mFindCards.isEmpty() && !cardAppId.isEmpty()) {
            mFindCards.add(new CardsItem(cardAppId, "Банк", true));
        }

        ZLog.add(TAG, String.format(Locale.getDefault(), "Список выбранных кардов: кол-во=%d %s", mFindCards.size(), mFindCards.toString()));
    }

    /**
     * The cancel and timeout replies share status "990" and differ only in their description.
     */
    private Bundle cancelOperationByUser(){
        Bundle b = new Bundle();
        b.putString("StatusCode", "990");
        b.putString("StatusDesc", "Клиент отказался от операции");
        return b;
    }

    private Bundle timeoutOperationByUser(){
        Bundle b = new Bundle();
        b.putString("StatusCode", "990");
        b.putString("StatusDesc", "Истекло время ожидания");
        return b;
    }

    /**
     * Starts SelectBankActivity in a new task, passing the same 30-second timeout, and blocks the
     * calling thread until the receiver counts down or the wait expires, which throws
     * TimeoutException.
     */
    private CardsItem showUserSelectCardsActivity(final Context context) throws InterruptedException, TimeoutException {
        mWaitUser = new CountDownLatch(1);
        Intent intentStartActivity1 = new Intent(context, SelectBankActivity.class);
        intentStartActivity1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final int waitUserTimeout = 30;
        intentStartActivity1.putExtra("timeout", waitUserTimeout);
        context.startActivity(intentStartActivity1);
        if(!mWaitUser.await(waitUserTimeout, TimeUnit.SECONDS)) {
            throw new TimeoutException("user timeout");
        }
        // ожидание выбора пользователя
        return mSelectedCard;
    }

    /**
     * Builds the selection list in mFindCards order so a clicked position maps back to the same
     * card. The display name is replaced by the cached joined bank names only when the flag is
     * false and mCardsInfo has an entry for that id.
     */
    protected List<ListViewSimpleItemInfo> getAvailableCards() {
        List<ListViewSimpleItemInfo> res = new ArrayList<>();

        for (CardsItem card : mFindCards) {
            String name = card.getDisplayName();
            if(!card.getIsIgnoreAddInfo()) {
                AppInfo ai = mCardsInfo.get(card.getAppId());
                if (ai != null) {
                    name = ai.getApplicationName();
                }
            }

            res.add(new ListViewSimpleItemInfo(R.drawable.icon_card, name));

            // если запрещен мультикард, берем только первый банк
            if (!mIsMultiCard)
                break;
        }

        return res;
    }

    /**
     * Overwrites the file each time; the mkdirs result is ignored, so a missing directory shows up
     * as an IOException from FileWriter.
     */
    private void writeFile(final String fileName, final String data, final Context context) throws IOException {
        File dir = context.getFilesDir();
        dir = new File(dir + "/zposfiles/API");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File sdFile = new File(dir, fileName);
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile))) {
            bw.write(data);
            bw.flush();
        }
        ZLog.add(TAG, "data: " + data + " write to file: " + sdFile.getAbsolutePath());
    }

    /**
     * Returns only the last line read, an empty string for an empty file, and throws when the file
     * does not exist.
     */
    private String readFile(final String fileName, final Context context) throws IOException {
        String strLine = "";
        File dir = context.getFilesDir();
        dir = new File(dir + "/zposfiles/API");
        File sdFile = new File(dir, fileName);

        try (BufferedReader br = new BufferedReader(new FileReader(sdFile))) {
            String str;
            while ((str = br.readLine()) != null) {
                strLine = str;
                ZLog.add(TAG, "data: " + str + " read from file: " + sdFile.getAbsolutePath());
            }
        }
        return strLine;
    }

    /**
     * Same send sequence as the older overload, but it binds to the given card app id instead of
     * searching installed apps.
     */
    private Bundle sendAndWait(final String cardAppId, Bundle bo, final Context context, final int responseTimeOut) {
        Bundle bout = null;

        try {
            IPCClient.INSTANCE.bindService(context, cardAppId, 5L);
        } catch (InterruptedException e) {
            ZLog.add(TAG, "bindService error, " + e.getMessage());
        }

        try {
            Message msg = Message.obtain(null, 1);
            msg.setData(bo);

            bout = IPCClient.INSTANCE.sendAndWaitResponse(msg, responseTimeOut);
            ZLog.add(TAG, "ответ от Card Id:" + msg.arg2);
            IPCClient.INSTANCE.unbindService();
            ZLog.add(TAG, "Response is received.");
        } catch (RemoteException e) {
            ZLog.add(TAG, "Send operation - remote error: ", e);
        } catch (InterruptedException e) {
            ZLog.add(TAG, "Send operation  - interrupted error: ", e);
        } catch (Exception e) {
            ZLog.add(TAG, "Send operation: ", e);
        }
        return bout;
    }

    /**
     * Works in one mode: when listAi is non-null, every AppInfo is added to it and mapAi is
     * ignored. Otherwise only apps with parseable additional info go into mapAi, their name
     * replaced by bank names joined with ";". For example, {"banks":[{"name":"A"},{"name":"B"}]}
     * gives "A;B".
     */
    private void getAppsInfo(final Context context, List<AppInfo> listAi, Map<String, AppInfo> mapAi) {
        if(listAi == null && mapAi == null) {
            throw new IllegalArgumentException("outList and outMap is null");
        }

        if(listAi != null){
            listAi.clear();
        }

        if(mapAi != null){
            mapAi.clear();
        }

        Bundle bo = new Bundle();
        bo.putSerializable("opType", OperationType.GetAppInfo);

        for (CardsItem item : mFindCards) {
            Bundle bout;
            try {
                // A null reply makes getSerializable throw; that is caught for this card alone, so
                // the remaining cards are still queried.
                bout = sendAndWait(item.getAppId(), bo, context, 10);
                AppInfo ai = (AppInfo) bout.getSerializable("appInfo");
                if(ai != null) {
                    if(listAi != null) {
                        listAi.add(ai);
                    } else {
                        //JSON
                        //{
                        //  "banks": [
                        //    {
                        //      "name": "..."
                        //    }
                        //  ]
                        //}
                        final String jsonData = ai.getApplicationAdditionalInfo();
                        if(jsonData != null && !jsonData.isEmpty()) {
                            try {
                                JSONObject jo = new JSONObject(jsonData);
                                JSONArray ja = jo.getJSONArray("banks");
                                StringBuilder s = new StringBuilder();
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject bank = ja.getJSONObject(i);
                                    s.append(bank.getString("name"));
                                    if(i < ja.length() - 1){
                                        s.append(";");
                                    }
                                }
                                ai.setApplicationName(s.toString());
                                // Put only after parsing succeeds; a JSON error leaves this card
                                // out of the map and is just logged.
                                mapAi.put(item.getAppId(), ai);
                            } catch (Exception e){
                                ZLog.add(TAG, e.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ZLog.add(TAG, "error get appInfo for appId: " + item.getAppId(), e);
            }
        }
    }
}
