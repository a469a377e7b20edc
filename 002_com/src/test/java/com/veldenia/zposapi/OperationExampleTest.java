package com.veldenia.zposapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.veldenia.zposextlib.ipc.AppInfo;
import com.veldenia.zposextlib.ipc.OperationType;
import com.veldenia.zposextlib.ipc.server.IPCServerService;
import com.veldenia.zposlogerapi.ZLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Example: a card purchase through Operation.PassOperation against a stand-in of the bank
 * payment app, bound as a Messenger service under its package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OperationExampleTest {

    static final String CARD_APP = "com.veldenia.zpos.card.BPC";

    /** Requests the stand-in got, in order. */
    static final List<Bundle> requests = new ArrayList<>();

    /**
     * Stand-in of the bank payment app: answers GetAppInfo with its name and every other
     * operation as approved.
     */
    public static class CardAppStandInService extends IPCServerService {
        @Override
        public void onCreate() {
            super.onCreate();
            // the library logs through ZLog on both sides: a serving app inits it at its start
            ZLog.init(this);
            setOnHandleMessage(this);
        }

        @Override
        public void onHandleMessage(Message msg) {
            Bundle rq = msg.getData();
            requests.add(rq);
            Bundle rs = new Bundle();
            if (rq.getSerializable("opType") == OperationType.GetAppInfo) {
                AppInfo appInfo = new AppInfo();
                appInfo.setApplicationName("Stand-in bank");
                rs.putSerializable("appInfo", appInfo);
            } else {
                rs.putString("StatusCode", "0");
                rs.putString("StatusDesc", "Одобрено");
                rs.putString("TrnRefId", "000000123456");
                rs.putString("CATI", "T0000001");
                rs.putString("Check", "ОПЛАТА 12.34 BYN");
                rs.putString("Bank", "Stand-in bank");
                rs.putString("DocumentNumber", "17");
                rs.putString("AuthCode", "A1B2C3");
            }
            Message reply = Message.obtain(null, msg.what);
            reply.arg2 = msg.arg2;
            reply.setData(rs);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The payment app runs in its own process: its Messenger must be reached through a binder
     * proxy, so each Message is parcelled and the service gets a copy (in the same process it
     * would get, and recycle, the caller's own Message).
     */
    static IBinder asSeenFromAnotherProcess(IBinder serviceBinder) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return serviceBinder.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void purchaseIsAnsweredByThePaymentApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        requests.clear();

        // the payment app is installed under its package and serves <package>.ACTION_BIND
        PackageInfo pi = new PackageInfo();
        pi.packageName = CARD_APP;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = CARD_APP;
        pi.applicationInfo.processName = CARD_APP;
        shadowOf(app.getPackageManager()).installPackage(pi);

        CardAppStandInService service = Robolectric.setupService(CardAppStandInService.class);
        Intent bind = new Intent(CARD_APP + ".ACTION_BIND").setPackage(CARD_APP);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(CARD_APP, CARD_APP + ".IPCService"), asSeenFromAnotherProcess(service.onBind(bind)));
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);

        // PassOperation blocks until the answer arrives on the main looper: call it off the main
        // thread, as the app does, and let the main looper run meanwhile
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<String[]> future = executor.submit(() -> Operation.INSTANCE.PassOperation(app, 1, 12.34));
        long deadline = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String[] result = future.get(1, TimeUnit.SECONDS);
        executor.shutdown();

        // [code, text, TrnRefId, CATI, Check, Bank, DocumentNumber, AuthCode]
        assertEquals("0", result[0]);
        assertEquals("Одобрено", result[1]);
        assertEquals("000000123456", result[2]);
        assertEquals("T0000001", result[3]);
        assertEquals("A1B2C3", result[7]);

        // first the app info of each found card app, then the purchase itself
        assertEquals(2, requests.size());
        assertEquals(OperationType.GetAppInfo, requests.get(0).getSerializable("opType"));
        Bundle purchase = requests.get(1);
        assertEquals(OperationType.MerchandisePurchase, purchase.getSerializable("opType"));
        assertEquals(12.34, purchase.getDouble("Amt"), 0.0);
        assertTrue(!purchase.getString("RqUID").isEmpty());
    }
}
