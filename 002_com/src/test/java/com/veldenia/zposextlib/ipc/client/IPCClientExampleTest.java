package com.veldenia.zposextlib.ipc.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.veldenia.zposextlib.ipc.server.IPCServerService;
import com.veldenia.zposlogerapi.ZLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Example: IPCClient binds to a service app by its package and exchanges one message with it; the
 * stand-in app serves through the library's own IPCServerService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IPCClientExampleTest {

    static final String SERVICE_APP = "com.veldenia.zpos.card.example";

    /** Stand-in of a serving app: answers every message with its "question" turned upper case. */
    public static class EchoStandInService extends IPCServerService {
        @Override
        public void onCreate() {
            super.onCreate();
            ZLog.init(this);
            setOnHandleMessage(this);
        }

        @Override
        public void onHandleMessage(Message msg) {
            Bundle rs = new Bundle();
            rs.putString("answer", msg.getData().getString("question").toUpperCase());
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

    /** The serving app runs in its own process: calls reach it through a binder proxy, parcelled. */
    static IBinder asSeenFromAnotherProcess(IBinder serviceBinder) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return serviceBinder.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void messageIsAnsweredByTheBoundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EchoStandInService service = Robolectric.setupService(EchoStandInService.class);
        Intent bind = new Intent(SERVICE_APP + ".ACTION_BIND").setPackage(SERVICE_APP);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(SERVICE_APP, SERVICE_APP + ".IPCService"), asSeenFromAnotherProcess(service.onBind(bind)));
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);

        // the answer comes in on the main looper: wait for it off the main thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Bundle> future = executor.submit(() -> {
            IPCClient.INSTANCE.bindService(app, SERVICE_APP, 5L);
            Message msg = Message.obtain(null, 1);
            Bundle rq = new Bundle();
            rq.putString("question", "ping");
            msg.setData(rq);
            Bundle answer = IPCClient.INSTANCE.sendAndWaitResponse(msg, 10);
            IPCClient.INSTANCE.unbindService();
            return answer;
        });
        long deadline = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Bundle answer = future.get(1, TimeUnit.SECONDS);
        executor.shutdown();

        assertEquals("PING", answer.getString("answer"));
    }
}
