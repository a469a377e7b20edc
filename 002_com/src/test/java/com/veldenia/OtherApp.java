package com.veldenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Another app on the device whose bound service the veldenia libraries reach: installed under its
 * package, in its own process, serving "<package>.ACTION_BIND".
 */
public final class OtherApp {
    private OtherApp() {
    }

    /**
     * Installs the app and makes its bind intent reach service as componentClass. The service runs
     * in the other app's process, so calls reach it through a binder proxy and each Message is
     * parcelled: the service gets a copy (in the same process it would get, and recycle, the
     * caller's own Message).
     */
    public static ShadowApplication serve(String packageName, String componentClass, Service service) {
        Application app = RuntimeEnvironment.getApplication();
        install(packageName);

        Intent bind = new Intent(packageName + ".ACTION_BIND").setPackage(packageName);
        IBinder binder = service.onBind(bind);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(packageName, packageName + "." + componentClass), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        return binder.transact(code, data, reply, flags);
                    }
                });
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        return shadowApp;
    }

    /** Installs the app under its package, in a process of the same name. */
    public static void install(String packageName) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.processName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    /**
     * Runs a call that blocks until its answer arrives on the main looper off the main thread, as
     * the app does, and lets the main looper run meanwhile.
     */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(call);
        long deadline = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        try {
            return future.get(1, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }
}
