package com.synerio.smartpos.manager.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.smartpos.ManagerStandInService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Example: the app manager of the terminal's manager service, reached over its binder through
 * AppManagerStub.asInterface, against a stand-in of that service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppManagerExampleTest {

    /**
     * Must match the component registered with the shadow below, or bindService finds no service.
     */
    static final ComponentName MANAGER = new ComponentName("com.synerio.smartpos.manager", "com.synerio.smartpos.manager.ManagerService");

    @Test
    public void installAndUsageStatsAreAnsweredByTheManagerService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ManagerStandInService service = Robolectric.setupService(ManagerStandInService.class);
        // Every bindService for MANAGER is handed this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(MANAGER, service.onBind(new Intent()));
        // With this set, onServiceConnected runs inside bindService, so bound[0] is already set
        // when it returns. Without it, bound[0] would still be null on the next line.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);

        // A one-element array lets the anonymous connection store the binder.
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent().setComponent(MANAGER), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);

        // no local interface is attached: every call goes through the parcelling proxy
        AppManager appManager = AppManager.AppManagerStub.asInterface(bound[0]);

        List<String> installed = new ArrayList<>();
        // The observer's answer reaches the list before installApp returns, since the list is
        // checked right after the call.
        appManager.installApp("/sdcard/update/com.example.shop.apk", new AppInstallObserver.AppInstallObserverStub() {
            @Override
            public void onPackageInstalled(String packageName, int returnCode, String msg) {
                installed.add(packageName + " " + returnCode + " " + msg);
            }
        }, "com.mileria.kassa");

        // Expected form is "package returnCode msg", with the calling package named in the
        // message.
        assertEquals(Arrays.asList("com.example.shop 1 installed by com.mileria.kassa"), installed);
        assertEquals(2, appManager.getUsageStats("com.example.shop").size());
        assertEquals(null, appManager.getUsageInfo(0L, 1000L));
    }
}
