/*
 * Talks to a bound Android service over Messenger in request and reply style. bindService starts
 * and binds the service, then blocks on a latch until onServiceConnected sets the outgoing
 * Messenger or the timeout passes. sendAndWaitResponse stamps each message with an increasing id
 * in arg2, parks a latch under that id and waits. Replies arrive on a main-looper handler, which
 * stores the reply Bundle under the same id and releases that latch. Calls go bind, then send,
 * then unbind, and a send while not bound returns null.
 */
package com.veldenia.zposextlib.ipc.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import com.veldenia.zposlogerapi.ZLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Class to communicate with a bound service through Messenger
 * Do not forget to add
 * <uses-permission android:name="android.permission.FOREGROUND_SERVICE"/>
 * to main manifest package
 * <p>
 * Usage:
 * bind to service: IPCClient.INSTANCE.bindService(...);
 * call task: bundle = IPCClient.INSTANCE.sendAndWaitResponse(...);
 * unbinding from service: IPCClient.INSTANCE.unbindService();
 */
public class IPCClient {
    public static final String TAG = "IPCClient.v3";
    public final static IPCClient INSTANCE = new IPCClient();

    Context mContext;
    boolean mBound;
    /**
     * Counted down once by onServiceConnected to release the wait in bindService.
     */
    CountDownLatch mLatchBind;

    /**
     * Pending requests keyed by message id. A reply is stored only while its id is still present
     * here.
     */
    SparseArray<CountDownLatch> mLockArray = new SparseArray<>();
    SparseArray<Bundle> mMsgDataArray = new SparseArray<>();

    private Messenger mActivityMessenger;
    Messenger mMessenger = null;
    /**
     * Next request id to place in arg2, starting at 1 and incremented on each send.
     */
    int mMsgId = 1;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            ZLog.add(TAG, "onServiceConnected: ok");
            mMessenger = new Messenger(iBinder);
            mBound = true;
            mLatchBind.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            ZLog.add(TAG, "onServiceDisconnected: ok");
            mMessenger = null;
            mBound = false;
        }
    };

    /**
     * Bind to service
     *
     * @param context       application's context
     * @param appPackageId  package id of required service (Application id .Add "suffixId" if build type use build type suffix)
     *                      "id.suffixId"
     * @param sec waiting time for binding, in seconds
     */
    public void bindService(Context context, String appPackageId, long sec) throws InterruptedException {
        mContext = context;

        // Replies are handled on the main thread. If sendAndWaitResponse blocks that same thread,
        // the reply cannot run until the wait ends, so the call returns null after the timeout.
        Handler mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                storeResponseAndNotify(msg);
            }
        };
        mActivityMessenger = new Messenger(mHandler);

        ZLog.add(TAG, "onStart: bind to service");

        Intent intent = new Intent(appPackageId + ".ACTION_BIND");
        intent.setPackage(appPackageId);
        // Created before the start and bind calls so that a quick onServiceConnected finds a fresh
        // latch to count down.
        mLatchBind = new CountDownLatch(1);

        // From API 26 the service is started as a foreground service, which is why the manifest
        // note above applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ZLog.add(TAG, "Android 8.0+");
            ZLog.add(TAG, "startForegroundService: " + appPackageId);
            mContext.startForegroundService(intent);
        } else {
            mContext.startService(intent);
        }

        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            ZLog.add(TAG, "bindService return false !");
        }
        // Waits at most sec seconds and ignores whether the latch opened. On timeout the method
        // returns normally with mBound still false, so later sends return null.
        mLatchBind.await(sec, TimeUnit.SECONDS);
    }

    /**
     * Send message to bind service
     *
     * @param msg send
     * @param sec waiting time
     * @return msg bundle
     */
    public Bundle sendAndWaitResponse(Message msg, long sec) throws RemoteException, InterruptedException {
        Bundle response = null;

        if (mBound) {
            // Each send takes the next id: the first gets 1, the next 2, so concurrent requests
            // get separate latches.
            msg.arg2 = mMsgId++;
            ZLog.add("PlatformConnector", "Sending message to service, Type: " + msg.what + ", msgId: " + msg.arg2);

            CountDownLatch mCountDownLatch = new CountDownLatch(1);
            // Registered before sending so that an immediate reply finds its latch.
            mLockArray.put(msg.arg2, mCountDownLatch);
            msg.replyTo = mActivityMessenger;
            mMessenger.send(msg);
            // Returns after the reply or after sec seconds. On timeout the lookup below yields
            // null.
            mCountDownLatch.await(sec, TimeUnit.SECONDS);

            response = mMsgDataArray.get(msg.arg2);
            // Both entries are removed so that a late reply for this id is discarded by
            // storeResponseAndNotify.
            mLockArray.delete(msg.arg2);
            mMsgDataArray.delete(msg.arg2);
        }

        return response;
    }

    /**
     * Unbind form service
     */
    public void unbindService() {
        // Needs an earlier bindService, because mContext is null until then.
        mContext.unbindService(mConnection);
        ZLog.add(TAG, "onStop: unbindService from service");
        mBound = false;
    }

    private void storeResponseAndNotify(Message msg) {
        ZLog.add("PlatformConnector", "Recived response form service, Type: " + msg.what + ", msgId: " + msg.arg2);
        // Replies whose id has no pending latch, such as ones that timed out, are dropped without
        // being stored.
        if (mLockArray.get(msg.arg2) != null) {
            mMsgDataArray.put(msg.arg2, msg.getData());
            mLockArray.get(msg.arg2).countDown();
        }
    }
}
