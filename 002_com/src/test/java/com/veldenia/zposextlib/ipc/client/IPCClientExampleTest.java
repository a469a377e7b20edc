package com.veldenia.zposextlib.ipc.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.veldenia.zposextlib.ipc.server.IPCServerService;
import com.veldenia.zposlogerapi.ZLog;

import com.veldenia.OtherApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
            // ZLog.init comes after super.onCreate. setOnHandleMessage(this) sends each message to
            // onHandleMessage below.
            super.onCreate();
            ZLog.init(this);
            setOnHandleMessage(this);
        }

        @Override
        public void onHandleMessage(Message msg) {
            Bundle rs = new Bundle();
            // Throws NullPointerException if a message has no "question"; this test always sends
            // one.
            rs.putString("answer", msg.getData().getString("question").toUpperCase());
            Message reply = Message.obtain(null, msg.what);
            // The reply keeps the request's what and arg2, so it answers in the request's own
            // terms.
            reply.arg2 = msg.arg2;
            reply.setData(rs);
            try {
                msg.replyTo.send(reply);
            } catch (RemoteException e) {
                // onHandleMessage cannot throw checked exceptions, so a failed send is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @Test
    public void messageIsAnsweredByTheBoundService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OtherApp.serve(SERVICE_APP, "IPCService", Robolectric.setupService(EchoStandInService.class));

        // the answer comes in on the main looper: wait for it off the main thread
        Bundle answer = OtherApp.offMainThread(() -> {
            // Bind, send and unbind all run on the worker thread, because the reply is delivered
            // through the main looper.
            IPCClient.INSTANCE.bindService(app, SERVICE_APP, 5L);
            Message msg = Message.obtain(null, 1);
            Bundle rq = new Bundle();
            rq.putString("question", "ping");
            msg.setData(rq);
            // Waits up to 10 for the reply, in the units sendAndWaitResponse uses.
            Bundle reply = IPCClient.INSTANCE.sendAndWaitResponse(msg, 10);
            IPCClient.INSTANCE.unbindService();
            return reply;
        });

        // For example, "ping" comes back as "PING".
        assertEquals("PING", answer.getString("answer"));
    }
}
