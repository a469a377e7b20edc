/*
 * A bound service that exposes a Messenger backed by IncomingHandler, and onBind hands that
 * Messenger's binder to clients. Messages whose what is 1 are forwarded to the callback set
 * through setOnHandleMessage. All other codes go to the default Handler processing. The service's
 * own onHandleMessage is empty, so acting on messages requires registering a callback, typically
 * from a subclass.
 */
package com.veldenia.zposextlib.ipc.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.veldenia.zposlogerapi.ZLog;

public class IPCServerService extends Service implements IOnHandleMessage {
    public static final String TAG = "IPCServerService";

    static final int MSG_SAY_HELLO = 1;

    private IOnHandleMessage onHandleMessage = null;

    /**
     * IncomingHandler is built without a looper argument, so it uses the looper of the thread that
     * constructs the service.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public void onHandleMessage(Message msg) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        ZLog.add(TAG, "onBind: ok");
        return mMessenger.getBinder();
    }

    protected void setOnHandleMessage(IOnHandleMessage onHandleMessage) {
        this.onHandleMessage = onHandleMessage;
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SAY_HELLO:
                    // With no callback registered, the message is dropped without any reply.
                    if (IPCServerService.this.onHandleMessage != null) {
                        IPCServerService.this.onHandleMessage.onHandleMessage(msg);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
}
