package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.synerio.smartpos.manager.app.AppDeleteObserver;
import com.synerio.smartpos.manager.app.AppInstallObserver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Installs and removes apps through the SmartPOS manager and waits for its answer (return code 1
 * is success). Runs on the engine's executor.
 */
class AppInstaller {
    /** Longest wait for the manager's answer. */
    private static final long ANSWER_TIMEOUT_MINUTES = 5;

    static boolean install(Context context, String apkPath) {
        final CountDownLatch answered = new CountDownLatch(1);
        final int[] returnCode = {0};
        try {
            ServiceManager.getInstance().getAppManager().installApp(apkPath, new AppInstallObserver.AppInstallObserverStub() {
                @Override
                public void onPackageInstalled(String packageName, int code, String msg) throws RemoteException {
                    LogUtils.debug("install {} returnCode {} {}", packageName, code, msg);
                    returnCode[0] = code;
                    answered.countDown();
                }
            }, context.getPackageName());
            return answered.await(ANSWER_TIMEOUT_MINUTES, TimeUnit.MINUTES) && returnCode[0] == 1;
        } catch (Exception e) {
            LogUtils.error("install {} failed: {}", apkPath, e);
            return false;
        }
    }

    static boolean uninstall(Context context, String packageName) {
        final CountDownLatch answered = new CountDownLatch(1);
        final int[] returnCode = {0};
        try {
            ServiceManager.getInstance().getAppManager().uninstallApp(packageName, new AppDeleteObserver.AppDeleteObserverStub() {
                @Override
                public void onPackageDeleted(String pkgName, int code, String msg) throws RemoteException {
                    LogUtils.debug("uninstall {} returnCode {} {}", pkgName, code, msg);
                    returnCode[0] = code;
                    answered.countDown();
                }
            });
            return answered.await(ANSWER_TIMEOUT_MINUTES, TimeUnit.MINUTES) && returnCode[0] == 1;
        } catch (Exception e) {
            LogUtils.error("uninstall {} failed: {}", packageName, e);
            return false;
        }
    }
}
