package com.dorvovan.oaf.apiv3;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.synerio.smartpos.manager.app.AppDeleteObserver;
import com.synerio.smartpos.manager.app.AppInstallObserver;
import com.synerio.smartpos.manager.cloud.CloudService;

import java.util.Arrays;

/**
 * Reaches the terminal's SmartPOS manager, a system service registered with Android's service
 * manager. Its cloud service carries the general method exchange and hands out the sub-services
 * (apps, device, keys, network, time) by number. Without the manager on the device every getter
 * throws IllegalStateException, which the callers catch and log, and executeGeneralMethod
 * returns null.
 */
public class ServiceManager {
    /** Name the manager registers its cloud service under. */
    private static final String CLOUD_SERVICE = "smartpos_cloud";
    private static final int SUB_SERVICE_APP = 1;
    private static final int SUB_SERVICE_DEVICE = 2;
    private static final int SUB_SERVICE_KEY = 3;
    private static final int SUB_SERVICE_NETWORK = 4;
    private static final int SUB_SERVICE_TIME = 5;
    private static final int GENERAL_RESPONSE_SIZE = 4096;

    private static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }

    /** Looks the manager up once at engine start and logs whether the device has it. */
    public void init(Context context) {
        LogUtils.debug("SmartPOS manager {}", android.os.ServiceManager.getService(CLOUD_SERVICE) != null ? "found" : "not found");
    }

    public AppManager getAppManager() throws RemoteException {
        return new AppManager(com.synerio.smartpos.manager.app.AppManager.AppManagerStub
                .asInterface(cloud().getSubService(SUB_SERVICE_APP)));
    }

    public DeviceManager getDeviceManager() throws RemoteException {
        return subService(SUB_SERVICE_DEVICE, DeviceManager.class);
    }

    public KeyManager getKeyManager() throws RemoteException {
        return subService(SUB_SERVICE_KEY, KeyManager.class);
    }

    public NetworkManager getNetworkManager() throws RemoteException {
        return subService(SUB_SERVICE_NETWORK, NetworkManager.class);
    }

    public TimeService getTimeService() throws RemoteException {
        return subService(SUB_SERVICE_TIME, TimeService.class);
    }

    /**
     * Runs a vendor method of the manager: inParam goes as the request, extraParam as the response
     * tail. Returns the response, or null when the manager is absent or reports an error.
     */
    public byte[] executeGeneralMethod(int methodId, byte[] inParam, byte[] extraParam) {
        try {
            byte[] response = new byte[GENERAL_RESPONSE_SIZE];
            int len = cloud().exchangeData(methodId, inParam, response, extraParam);
            return len < 0 ? null : Arrays.copyOf(response, Math.min(len, response.length));
        } catch (IllegalStateException | RemoteException e) {
            return null;
        }
    }

    private CloudService cloud() {
        CloudService cloud = CloudService.CloudServiceStub.asInterface(android.os.ServiceManager.getService(CLOUD_SERVICE));
        if (cloud == null) {
            throw new IllegalStateException("SmartPOS manager service not available");
        }
        return cloud;
    }

    private <T> T subService(int id, Class<T> type) throws RemoteException {
        IBinder binder = cloud().getSubService(id);
        IInterface local = binder == null ? null : binder.queryLocalInterface(type.getName());
        if (!type.isInstance(local)) {
            throw new IllegalStateException("SmartPOS manager has no " + type.getSimpleName());
        }
        return type.cast(local);
    }

    /** App installation through the manager's app service. */
    public static class AppManager {
        private final com.synerio.smartpos.manager.app.AppManager service;

        AppManager(com.synerio.smartpos.manager.app.AppManager service) {
            this.service = service;
        }

        public void installApp(String apkPath, AppInstallObserver observer, String installerPackageName) throws RemoteException {
            service.installApp(apkPath, observer, installerPackageName);
        }

        /** The manager reports a removal to the observers registered for the package. */
        public void uninstallApp(String packageName, AppDeleteObserver observer) throws RemoteException {
            service.registerDeleteObserver(packageName, observer);
            service.deleteApp(packageName, null, false);
        }
    }

    public interface DeviceManager extends IInterface {
        void updateFirmware(String firmwarePath, int mode) throws RemoteException;

        int updateBootLogo(String logoPath) throws RemoteException;

        boolean executeCommand(String command) throws RemoteException;

        void reboot() throws RemoteException;

        void setUsbCdcEnabled(boolean enabled) throws RemoteException;

        void setAirplaneModeEnabled(boolean enabled) throws RemoteException;
    }

    public interface KeyManager extends IInterface {
        boolean setHomeKeyDisabled(boolean disabled) throws RemoteException;

        boolean setTaskKeyDisabled(boolean disabled) throws RemoteException;

        boolean setPowerKeyDisabled(boolean disabled) throws RemoteException;

        boolean setControlBarDisabled(boolean disabled) throws RemoteException;
    }

    public interface NetworkManager extends IInterface {
        void setMobileDataEnabled(boolean enabled) throws RemoteException;

        void setDataRoamingEnabled(boolean enabled) throws RemoteException;
    }

    public interface TimeService extends IInterface {
        /** time as yyyyMMddHHmmss */
        void setTime(String time) throws RemoteException;
    }
}
