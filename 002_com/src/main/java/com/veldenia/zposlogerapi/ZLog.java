package com.veldenia.zposlogerapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ZLog {

    private static String TAG = ZLog.class.getSimpleName();

    private static final String SERVICE_PKG = "com.veldenia.zpos.loger";
    /**
     * Message Type: the client want to log string
     */
    private static final int CMD_LOG_STRING = 1;

    /**
     * Message Type: the client want to send the log
     */
    private static final int CMD_SEND_LOG = 2;

    /**
     * Message Type: the client want to get app data from service
     */
    private static final int CMD_GET_APP_DATA = 3;

    /**
     * singleton instance
     */
    private static final ZLog ourInstance = new ZLog();

    /**
     * date and time format for logs
     */
    private final SimpleDateFormat mFormatLogTime = new SimpleDateFormat("dd.MM.yy HH:mm:ss.SSS", Locale.getDefault());

    /**
     * context
     */
    private WeakReference<Context> mWeakContext = null;

    /**
     * log lines cached until the service is connected
     */
    private List<String> mLinesCache = new ArrayList<>();

    private final Object mLock = new Object();

    /**
     * client identificator
     */
    private final int mClientId = new Random().nextInt();

    /**
     * current log level(using for filtration), low - essential, high - the more unimportant the info is
     */
    private int mCurrentLogLevel = LEVEL_BASE;

    /**
     * low - essential, high - the more unimportant the info is
     */
    public static final int LEVEL_BASE = 0;

    /**
     * the minimum offset stack
     */
    private static final int MIN_STACK_OFFSET = 0;

    private SparseArray<CountDownLatch> lockArray = new SparseArray<>();
    private SparseArray<Bundle> msgDataArray = new SparseArray<>();

    private boolean mBound;
    private Messenger mActivityMessenger;
    private boolean isExistLogger = false;

    /**
     * messenger to interact with the connected log service
     */
    private Messenger mMessenger = null;
    private HandlerThread mReplyThread = null;

    private Thread.UncaughtExceptionHandler oldExceptionHandler;
    private String mAppName;

    /**
     * Service connect
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        /**
         * Called when a connection to the Service has been established
         *
         * @param className The concrete component name of the service that has been connected
         * @param iBinder   The IBinder of the Service's communication channel, which you can now make calls on.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected: OK");
            mMessenger = new Messenger(iBinder);
            mBound = true;
            Log.i(TAG, "onServiceConnected: bind to service OK");
            if (mLinesCache.size() > 0) {
                Log.i(TAG, "onServiceConnected: mLinesCache.size=" + String.valueOf(mLinesCache.size()));
                for (String line : mLinesCache)
                    cmdLogString(line);
                mLinesCache.clear();
            }
        }

        /**
         * Called when a connection to the Service has been lost
         *
         * @param className The concrete component name of the service whose connection has been lost.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "onServiceDisconnected: OK");
            mMessenger = null;
            mBound = false;
            mLinesCache.clear();
            Log.i(TAG, "onServiceDisconnected: unbind from log service OK");
        }
    };

    /**
     * Private constructor, singleton
     */
    private ZLog() {

    }

    /**
     * Singleton instance
     *
     * @return instance
     */
    private static ZLog getInstance() {
        return ourInstance;
    }

    /**
     * Create connect to logger
     */
    private void connectToService() {
        Context ctx = mWeakContext.get();
        if (ctx == null) {
            Log.i(TAG, "connectToService: WeakReference.get(), context is null");
            return;
        }

        Log.i(TAG, "bind to service...");
        String serviceId = SERVICE_PKG;

        if (mReplyThread == null) {
            mReplyThread = new HandlerThread(TAG);
            mReplyThread.start();
        }
        Handler mHandler = new Handler(mReplyThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                storeResponseAndNotify(msg);
            }
        };
        mActivityMessenger = new Messenger(mHandler);

        Intent intent = new Intent(serviceId + ".ACTION_BIND");
        List<ApplicationInfo> packages = ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        String actualServicePackage = null;

        for (ApplicationInfo packageInfo : packages) {
            if (serviceId.equals(packageInfo.packageName)) {
                actualServicePackage = packageInfo.packageName;
                Log.d(TAG, "App ID to bind: " + actualServicePackage);
            }
        }

        if (actualServicePackage == null || actualServicePackage.isEmpty()) {
            isExistLogger = false;
            return;
        }
        isExistLogger = true;

        intent.setPackage(actualServicePackage);

        ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private void storeResponseAndNotify(Message msg) {
        if (lockArray.get(msg.arg2) != null) {
            msgDataArray.put(msg.arg2, msg.getData());
            lockArray.get(msg.arg2).countDown();
        }
    }

    /**
     * Set context
     *
     * @param context application Context
     */
    private void setContext(Context context) {
        if (mBound)
            return;

        oldExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // captured so a repeated init does not make the handler call itself
        final Thread.UncaughtExceptionHandler previousHandler = oldExceptionHandler;

        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread thread, Throwable e) {
                        ZLog.add("UncaughtExceptionHandler", "crash", e);

                        if (previousHandler != null)
                            previousHandler.uncaughtException(thread, e);
                    }
                });

        if (context == null)
            throw new IllegalArgumentException("context is null");

        mWeakContext = new WeakReference<Context>(context);
        Context ctx = mWeakContext.get();
        if (ctx == null) {
            Log.i(TAG, "setContext: WeakReference.get(), context is null");
            return;
        }

        mAppName = ctx.getString(ctx.getApplicationInfo().labelRes);

        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            mAppName += "(" + pInfo.versionName + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "setContext: " + e);
            mAppName += "(null)";
        }

        connectToService();
    }

    /**
     * Create Formatted message
     *
     * @param level current level
     * @param tag   some tag or object
     * @param msg   your message
     * @param tr    exception
     * @return formatted log line
     */
    private String getFormattedMessage(int level, String tag, String msg, Throwable tr) {
        if (mWeakContext == null)
            throw new IllegalArgumentException("do ZLog.init(...) first, context is null");

        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int methodOffset = getStackOffset(trace);
        String fileName = null;

        if (methodOffset != -1) {
            fileName = trace[methodOffset].getClassName();
        }

        if (fileName != null) {
            try {
                fileName = fileName.substring(fileName.lastIndexOf(".") + 1);
            } catch (Exception ignored) {
            }
        }

        String formattedMessage =
                String.format(Locale.getDefault(), "%s\t%s\t%s\t%s\t%s\t%d\tLVL%d\t%s%s",
                        mFormatLogTime.format(new Date()),
                        mAppName,
                        Thread.currentThread().getName(),
                        fileName != null ? fileName : "-",
                        methodOffset != -1 ? trace[methodOffset].getMethodName() : "-",
                        methodOffset != -1 ? trace[methodOffset].getLineNumber() : -1,
                        level,
                        tag.equalsIgnoreCase(fileName) ? "" : (tag + "\t"),
                        msg);

        if (tr != null) {
            formattedMessage += ("\r\n" + printStackTraceToString(tr));
        }

        return formattedMessage;
    }


    /**
     * Sends a command to create a log string
     *
     * @param str log string
     */
    private void cmdLogString(String str) {
        if (!isExistLogger) return;
        if (str == null)
            throw new IllegalArgumentException("text is null");

        if (mBound) {
            Message message = Message.obtain(null, CMD_LOG_STRING, mClientId, 0);
            Bundle bundle = new Bundle();
            bundle.putString("data", str);
            message.setData(bundle);
            try {
                mMessenger.send(message);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else
            mLinesCache.add(str);
    }

    /**
     * Sends a command to send the log
     *
     * @param deviceSerialNumber device serial number
     */
    private void cmdSendLog(String deviceSerialNumber, Boolean silentMode) {
        if (!isExistLogger) return;
        if (deviceSerialNumber == null)
            throw new IllegalArgumentException("deviceSerialNumber is null");

        Log.d("cmdSendLog", String.format("SN=%s", deviceSerialNumber));
        if (mBound) {
            Message message = Message.obtain(null, CMD_SEND_LOG, mClientId, 0);
            Bundle bundle = new Bundle();
            bundle.putString("data", deviceSerialNumber);
            bundle.putBoolean("silentMode", silentMode);
            message.setData(bundle);
            try {
                mMessenger.send(message);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else
            throw new IllegalArgumentException("not connected to service");
    }

    /**
     * Print Throwable to string
     *
     * @param exception Throwable
     * @return string value
     */
    private String printStackTraceToString(Throwable exception) {
        StringWriter errors = new StringWriter();
        exception.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    /**
     * Get Method offset
     *
     * @param callStack stack to parse
     * @return offset
     */
    private int getStackOffset(StackTraceElement[] callStack) {
        int i = MIN_STACK_OFFSET;

        for (; i < callStack.length; i++) {
            if (callStack[i].getClassName().equals(ZLog.class.getName()) && callStack[i].getMethodName().equals("_add"))
                return i + 2;
        }

        return -1;
    }

    /**
     * Print common message
     *
     * @param level current level
     * @param tag   some tag or object
     * @param msg   your message
     */
    private void _add(int level, String tag, String msg) {
        if (level > mCurrentLogLevel)
            return;

        synchronized (mLock) {
            String logMessage = getFormattedMessage(level, tag, msg, null);
            Log.d(tag, logMessage);
            cmdLogString(logMessage);
        }
    }

    /**
     * Print Throwable, msg etc
     *
     * @param level current level
     * @param tag   some tag or object
     * @param msg   your message
     * @param tr    exception
     */
    private void _add(int level, String tag, String msg, Throwable tr) {
        if (level > mCurrentLogLevel)
            return;

        synchronized (mLock) {
            String logMessage = getFormattedMessage(level, tag, msg, tr);
            Log.d(tag, logMessage);
            cmdLogString(logMessage);
        }
    }

    /**
     * Print formatted string
     *
     * @param level  current level
     * @param tag    some tag or object
     * @param format your message
     * @param args   arguments
     */
    private void _add(int level, String tag, String format, Object... args) {
        if (level > mCurrentLogLevel)
            return;

        synchronized (mLock) {
            String logMessage = getFormattedMessage(level, tag, String.format(format, args), null);
            Log.d(tag, logMessage);
            cmdLogString(logMessage);
        }
    }

    /**
     * Print Byte Array
     *
     * @param tag      some tag or object
     * @param msg      your message
     * @param byteData byte Array
     */
    private void _add(int level, String tag, String msg, byte[] byteData) {
        if (level > mCurrentLogLevel)
            return;

        synchronized (mLock) {
            String logMessage = msg;
            logMessage = getFormattedMessage(level, tag, logMessage, null);
            logMessage += (HexDump.EOL + HexDump.dump(byteData, 0, 0));
            Log.d(tag, logMessage);
            cmdLogString(logMessage);
        }
    }

    /**
     * Print Byte Array
     *
     * @param tag      some tag or object
     * @param byteData byte Array
     */
    private void _add(int level, String tag, byte[] byteData) {
        if (level > mCurrentLogLevel)
            return;

        synchronized (mLock) {
            String logMessage = HexDump.dump(byteData, 0, 0);
            logMessage = getFormattedMessage(level, tag, logMessage, null);
            Log.d(tag, logMessage);
            cmdLogString(logMessage);
        }
    }

    private LogerInfo _getAppInfo() {
        Bundle response = null;

        if (mBound) {
            Message msg = Message.obtain(null, CMD_GET_APP_DATA, mClientId, 0);
            CountDownLatch mCountDownLatch = new CountDownLatch(1);
            lockArray.put(msg.arg2, mCountDownLatch);

            msg.replyTo = mActivityMessenger;
            try {
                mMessenger.send(msg);
                mCountDownLatch.await(15, TimeUnit.SECONDS);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            response = msgDataArray.get(msg.arg2);

            lockArray.delete(msg.arg2);
            msgDataArray.delete(msg.arg2);
        }
        return Utils.getLogerInfo(response);
    }

    /**
     * Set current level
     *
     * @param level filter level
     * @return old level
     */
    private int _setLevel(int level) {
        if (level < ZLog.LEVEL_BASE)
            throw new IllegalArgumentException("level < " + String.valueOf(ZLog.LEVEL_BASE));
        int oldLevel = mCurrentLogLevel;
        mCurrentLogLevel = level;
        return oldLevel;
    }

    /**
     * Get current level
     *
     * @return level filter level
     */
    private int _getLevel() {
        return mCurrentLogLevel;
    }

    /**
     * Initialization
     *
     * @param context application context
     */
    static public void init(Context context) {
        getInstance().setContext(context);
    }

    /**
     * Set current level
     *
     * @param level filter level
     * @return level old level
     */
    static public int setLevel(int level) {
        return getInstance()._setLevel(level);
    }

    /**
     * Get current level
     *
     * @return level filter level
     */
    static public int getLevel() {
        return getInstance()._getLevel();
    }

    /**
     * Sends a command to send the log
     *
     * @param deviceSerialNumber device serial number
     */
    static public void sendLog(String deviceSerialNumber) {
        getInstance().cmdSendLog(deviceSerialNumber, false);
    }

    /**
     * Sends a command to send the log in silent mode
     *
     * @param deviceSerialNumber device serial number
     */
    static public void sendLogSilent(String deviceSerialNumber) {
        getInstance()._add(ZLog.LEVEL_BASE, "sendLogSilent", "");
        getInstance().cmdSendLog(deviceSerialNumber, true);
    }

    /**
     * Print common message
     *
     * @param tag some tag or object
     * @param msg your message
     */
    static public void add(String tag, String msg) {
        getInstance()._add(LEVEL_BASE, tag, msg);
    }

    /**
     * Print Throwable, msg etc
     *
     * @param tag some tag or object
     * @param msg your message
     * @param tr  exception
     */
    static public void add(String tag, String msg, Throwable tr) {
        getInstance()._add(LEVEL_BASE, tag, msg, tr);
    }

    /**
     * Print formatted string
     *
     * @param tag    some tag or object
     * @param format your message
     * @param args   arguments
     */
    static public void add(String tag, String format, Object... args) {
        getInstance()._add(LEVEL_BASE, tag, format, args);
    }

    /**
     * Print Byte Array
     *
     * @param tag      some tag or object
     * @param msg      your message
     * @param byteData byte Array
     */
    static public void add(String tag, String msg, byte[] byteData) {
        getInstance()._add(LEVEL_BASE, tag, msg, byteData);
    }

    /**
     * Print Byte Array
     *
     * @param tag      some tag or object
     * @param byteData byte Array
     */
    static public void add(String tag, byte[] byteData) {
        getInstance()._add(LEVEL_BASE, tag, byteData);
    }

    /**
     * Useful info about connected service apk
     *
     * @return app Info
     */
    static public LogerInfo getAppInfo() {
        return getInstance()._getAppInfo();
    }


    /**
     * Print common message
     *
     * @param level current level
     * @param tag   some tag or object
     * @param msg   your message
     */
    static public void d(int level, String tag, String msg) {
        getInstance()._add(level, tag, msg);
    }

    /**
     * Print Throwable, msg etc
     *
     * @param level current level
     * @param tag   some tag or object
     * @param msg   your message
     * @param tr    exception
     */
    static public void d(int level, String tag, String msg, Throwable tr) {
        getInstance()._add(level, tag, msg, tr);
    }

    /**
     * Print formatted string
     *
     * @param level  current level
     * @param tag    some tag or object
     * @param format your message
     * @param args   arguments
     */
    static public void d(int level, String tag, String format, Object... args) {
        getInstance()._add(level, tag, format, args);
    }

    /**
     * Print Byte Array
     *
     * @param level    current level
     * @param tag      some tag or object
     * @param msg      your message
     * @param byteData byte Array
     */
    static public void d(int level, String tag, String msg, byte[] byteData) {
        getInstance()._add(level, tag, msg, byteData);
    }

    /**
     * Print Byte Array
     *
     * @param level    current level
     * @param tag      some tag or object
     * @param byteData byte Array
     */
    static public void d(int level, String tag, byte[] byteData) {
        getInstance()._add(level, tag, byteData);
    }
}
