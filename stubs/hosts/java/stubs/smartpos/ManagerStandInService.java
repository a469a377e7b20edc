// Stands in for the terminal manager's service (com.synerio.smartpos.manager.ManagerService): the
// service side of its AppManager binder. installApp "installs" the package a path names and reports
// it to the observer (return code 1, the installer's name in the message); getUsageStats answers the
// stats of two apps; the other calls do nothing.

package stubs.smartpos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.synerio.smartpos.manager.app.AppDeleteObserver;
import com.synerio.smartpos.manager.app.AppInstallObserver;
import com.synerio.smartpos.manager.app.AppManager;
import com.synerio.smartpos.manager.app.UsageInfo;
import com.synerio.smartpos.manager.app.UsageStats;

import java.util.Arrays;
import java.util.List;

public class ManagerStandInService extends Service {

    final AppManager.AppManagerStub appManager = new AppManager.AppManagerStub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void installApp(String packagePath, AppInstallObserver observer, String installerPackageName) throws RemoteException {
            String packageName = packagePath.substring(packagePath.lastIndexOf('/') + 1).replace(".apk", "");
            observer.onPackageInstalled(packageName, 1, "installed by " + installerPackageName);
        }

        @Override
        public void registerDeleteObserver(String packageName, AppDeleteObserver appDeleteObserver) {
        }

        @Override
        public void deleteApp(String packageName, AppInstallObserver observer, boolean keepData) {
        }

        @Override
        public List<UsageStats> getUsageStats(String packageName) {
            return Arrays.asList(new UsageStats(), new UsageStats());
        }

        @Override
        public List<UsageInfo> getUsageInfo(long startTime, long endTime) {
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return appManager;
    }
}
