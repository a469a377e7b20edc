/*
 * Implements the platform API by delegating to the app, device, network and key managers obtained
 * from the ServiceManager singleton. It also reads system properties and Settings.Global directly
 * and calls Ddi for the beep volume. Most methods wrap one service call in a catch-all and return
 * a status code: -2 for an empty or null argument, and 0 or -1 otherwise, following the pattern
 * each method shows. Install and uninstall are asynchronous: they return 0 once the request is
 * handed over, and the real outcome reaches the listener later, converted by the private convert
 * methods at the end.
 */
package com.dorvovan.oaf.apiv3.system;

import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.OnAppOperatListener;
import com.dorvovan.oaf.apiv3.ServiceManager;
import com.dorvovan.oaf.apiv3.SystemProperties;
import com.dorvovan.oaf.apiv3.platform.BeepVolumeModeEnum;
import com.dorvovan.oaf.apiv3.platform.Platform;
import com.synerio.smartpos.manager.app.AppDeleteObserver;
import com.synerio.smartpos.manager.app.AppInstallObserver;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;

public class PlatformImpl implements Platform {
    private Context context;
    private final int version = 1;

    /**
     * The constructor is package-private and stores the context as given. A null context makes
     * installApp and uninstallApp return -2 and getAirplaneModeStatus return false.
     */
    PlatformImpl(Context context) {
        this.context = context;
    }

    @Override
    public int installApp(String apkPath, final OnAppOperatListener listener) {
        // Returns -2 before contacting the app manager if the path is empty, the listener is null,
        // or there is no context.
        if (TextUtils.isEmpty(apkPath)||listener == null||context == null) {
            return -2;
        }

        try {
            // The observer receives the outcome from the app manager, possibly after installApp
            // has returned. Its code goes through convertInstallResult; for example, 1 becomes 0
            // and -3 becomes -20103.
            AppInstallObserver.AppInstallObserverStub appInstallObserverStub = new AppInstallObserver.AppInstallObserverStub() {
                @Override
                public void onPackageInstalled(String packageName, int returnCode, String msg) throws RemoteException {
                    LogUtils.debug("installApp packageName = {}", packageName);
                    LogUtils.debug("installApp returnCode = {}", returnCode);
                    LogUtils.debug("installApp msg = {}", msg);
                    listener.onOperatResult(convertInstallResult(returnCode));
                }
            };
            // Passes this app's own package name along with the APK path and observer.
            ServiceManager.getInstance().getAppManager().installApp(apkPath, appInstallObserverStub, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("installApp service error");
        }
        // A return of 0 only means the request was attempted, even if the call above threw.
        // Success or failure arrives solely through the listener.
        return 0;
    }

    @Override
    public int uninstallApp(String packageName, final OnAppOperatListener listener) {
        if (TextUtils.isEmpty(packageName)||listener == null||context == null) {
            return -2;
        }

        try {
            AppDeleteObserver.AppDeleteObserverStub appDeleteObserverStub = new AppDeleteObserver.AppDeleteObserverStub() {
                @Override
                public void onPackageDeleted(String pkgName, int returnCode, String msg) throws RemoteException {
                    LogUtils.debug("uninstallApp packageName = {}", pkgName);
                    LogUtils.debug("uninstallApp returnCode = {}", returnCode);
                    LogUtils.debug("uninstallApp msg = {}", msg);
                    // Codes are converted by convertUninstallResult; for example, -2 becomes
                    // -20202 and 1 becomes 0.
                    listener.onOperatResult(convertUninstallResult(returnCode));
                }
            };
            ServiceManager.getInstance().getAppManager().uninstallApp(packageName, appDeleteObserverStub);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("uninstallApp service error");
        }
        return 0;
    }

    @Override
    public int updateFirmware(String firmwareFilePath) {
        if (TextUtils.isEmpty(firmwareFilePath)) {
            return -2;
        }

        try {
            // The file's existence is checked locally, so a missing file returns -2 just like an
            // empty path.
            File file = new File(firmwareFilePath);
            if(!file.exists()){
                LogUtils.error("firmwareFilePath file not exist!");
                return -2;
            }
            // The manager's result is not inspected. The method returns 0 whether the call
            // succeeds or throws.
            ServiceManager.getInstance().getDeviceManager().updateFirmware(firmwareFilePath, 1);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateFirmware service error");
        }

        return 0;
    }

    @Override
    public int updateBootLogo(String logoFilePath) {
        int ret = -1;

        if (TextUtils.isEmpty(logoFilePath)) {
            return -2;
        }

        try {
            // If the call throws, ret stays -1, and convertUpdateTmsResult turns that into -2, the
            // same code an empty path gives.
            ret = ServiceManager.getInstance().getDeviceManager().updateBootLogo(logoFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        return convertUpdateTmsResult(ret);
    }

    @Override
    public int updateBootAnimation(String animationFilePath) {
        int ret = -1;
        if (TextUtils.isEmpty(animationFilePath)) {
            return -2;
        }

        try {
            ret = ServiceManager.getInstance().getDeviceManager().updateBootLogo(animationFilePath);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("updateBootLogo service error");
        }
        // The status goes through the same conversion as updateBootLogo.
        return convertUpdateTmsResult(ret);
    }

    @Override
    public int shutDownDevice() {
        boolean bResult = false;
        try {
            // Shutdown runs as a shell command through the device manager. The method returns 0
            // only when executeCommand reports true; a false result or an exception gives -1.
            bResult = ServiceManager.getInstance().getDeviceManager().executeCommand("reboot -p");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("shutDownDevice service error");
        }
        return (bResult)? 0 : -1;
    }

    @Override
    public int rebootDevice() {
        try {
            // The reboot call's outcome is not checked, so 0 is returned even when it throws.
            ServiceManager.getInstance().getDeviceManager().reboot();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("rebootDevice service error");
        }
        return 0;
    }

    @Override
    public int setNtpServer(String server) {
        boolean b = false;
        if (TextUtils.isEmpty(server)) {
            return -2;
        }
        // only host name or address characters may reach the shell command
        if (!server.matches("[A-Za-z0-9.:\\-\\[\\]]+")) {
            return -2;
        }

        try {
            // The server string becomes the value of a persisted system property. The method
            // returns 0 only if executeCommand returns true.
            String cmd = "setprop persist.backup.ntpServer " + server;
            LogUtils.error("cmd:" + cmd);
            b = ServiceManager.getInstance().getDeviceManager().executeCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("setNtpServer service error");
        }
        return (b)? 0 : -1;
    }

    /**
     * enable usb cdc
     * 打开usb cdc功能
     */
    @Override
    public int enableUsbCdc() {
        try {
            // Returns 0 unconditionally, whether or not the service call succeeded.
            ServiceManager.getInstance().getDeviceManager().setUsbCdcEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    /**
     * disable usb cdc
     * 关闭usb cdc功能
     */
    @Override
    public int disableUsbCdc() {
        try {
            ServiceManager.getInstance().getDeviceManager().setUsbCdcEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableUsbCdc service error");
        }
        return 0;
    }

    @Override
    public boolean getUsbCdcStatus() {
        // CDC counts as on only when the USB config property equals only_acm_tty, ignoring case.
        // An empty or missing property, or any other config string, gives false.
        String ret = SystemProperties.get("sys.usb.config");
        if (TextUtils.isEmpty(ret))
            return false;
        else if(ret.equalsIgnoreCase("only_acm_tty") )
            return true;
        else
            return false;
    }



    @Override
    public int enableMobileData() {
        try {
            // Each of the network and airplane toggles returns 0 even when the service call
            // throws.
            ServiceManager.getInstance().getNetworkManager().setMobileDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableMobileData service error");
        }
        return 0;
    }

    @Override
    public int disableMobileData() {
        try {
            ServiceManager.getInstance().getNetworkManager().setMobileDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableMobileData service error");
        }
        return 0;
    }

    @Override
    public int enableDataRoaming() {
        try {
            ServiceManager.getInstance().getNetworkManager().setDataRoamingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableDataRoaming service error");
        }
        return 0;
    }

    @Override
    public int disableDataRoaming() {
        try {
            ServiceManager.getInstance().getNetworkManager().setDataRoamingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableDataRoaming service error");
        }
        return 0;
    }

    @Override
    public int enableAirplaneMode() {
        try {
            // Airplane mode is set through the device manager but read back from Settings.Global
            // in getAirplaneModeStatus.
            ServiceManager.getInstance().getDeviceManager().setAirplaneModeEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public int disableAirplaneMode() {
        try {
            ServiceManager.getInstance().getDeviceManager().setAirplaneModeEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableAirplaneMode service error");
        }
        return 0;
    }

    @Override
    public boolean getAirplaneModeStatus() {
        if (context == null) {
            return false;
        }

        // The default of 0 covers a missing setting, which then reports false. Any nonzero value
        // reports true.
        int isAirplaneMode =Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0);
        return (isAirplaneMode != 0) ? true : false;
    }

    @Override
    public int enableHomeButton() {
        boolean ret = false;
        try {
            // The key manager takes a disabled flag, so enable passes false and disable passes
            // true. In all eight key and control-bar methods, 0 means the manager returned true,
            // and -1 covers a false result or an exception.
            ret = ServiceManager.getInstance().getKeyManager().setHomeKeyDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableHomeButton service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public int disableHomeButton() {
        boolean ret = false;
        try {
            ret = ServiceManager.getInstance().getKeyManager().setHomeKeyDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableHomeButton service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public int enableTaskButton() {
        boolean ret = false;
        try {
            ret = ServiceManager.getInstance().getKeyManager().setTaskKeyDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public int disableTaskButton() {
        boolean ret = false;
        try {
            ret = ServiceManager.getInstance().getKeyManager().setTaskKeyDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableTaskButton service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public int enablePowerButton() {
        boolean ret = false;
        try {
            ret = ServiceManager.getInstance().getKeyManager().setPowerKeyDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public int disablePowerButton() {
        boolean ret = false;
        try {
            ret = ServiceManager.getInstance().getKeyManager().setPowerKeyDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enablePowerButton service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public int enableControlBar() {
        boolean ret = false;
        try {
            ret = ServiceManager.getInstance().getKeyManager().setControlBarDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("enableControlBar service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public int disableControlBar() {
        boolean ret = false;
        try {
            ret = ServiceManager.getInstance().getKeyManager().setControlBarDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("disableControlBar service error");
        }
        return (ret)? 0 : -1;
    }

    @Override
    public byte[] executeGeneralMethod(int methodId, byte[] inParam, byte[] extraParam) {
        LogUtils.debug("executeGeneralMethod cmd = {}",methodId);
        LogUtils.debug("executeGeneralMethod inParam = {}", ByteUtils.byteArray2HexString(inParam));
        LogUtils.debug("executeGeneralMethod otherParam = {}", ByteUtils.byteArray2HexString(extraParam));
        // Unlike the other methods, this call has no catch, so any exception from ServiceManager
        // reaches the caller.
        return ServiceManager.getInstance().executeGeneralMethod(methodId, inParam, extraParam);
    }

    @Override
    public void setBeepMode(BeepVolumeModeEnum mode, int volumeIndex)
    {
        try{
            // System default mode writes (0, 0) and ignores volumeIndex; every other mode writes 1
            // with the given index. Catching Throwable also absorbs Errors, and since the method
            // is void, the caller gets no failure signal.
            if(mode == BeepVolumeModeEnum.BEEP_MODE_SYSTEM_DEFAULT)
            {
                Ddi.ddi_write_custom_beep_volum( 0 , 0 ); //系统默认音量
            }
            else{
                Ddi.ddi_write_custom_beep_volum( 1, volumeIndex ); //自定义音量
            }
        }catch (final Throwable th){
            th.printStackTrace();
        }
    }

    /**
     * Codes -1 through -11 map to -20101 through -20111, so -n becomes -20100 minus n; for
     * example, -7 becomes -20107. A code of 1 becomes 0, and anything else, including 0, becomes
     * -1.
     */
    private int convertInstallResult(int installResult) {
        LogUtils.debug("installResultConvert installResult = {}",installResult);
        int result = -1;
        switch (installResult) {
            case -11:
                result = -20111;
                break;
            case -10:
                result = -20110;
                break;
            case -9:
                result = -20109;
                break;
            case -8:
                result = -20108;
                break;
            case -7:
                result = -20107;
                break;
            case -6:
                result = -20106;
                break;
            case -5:
                result = -20105;
                break;
            case -4:
                result = -20104;
                break;
            case -3:
                result = -20103;
                break;
            case -2:
                result = -20102;
                break;
            case -1:
                result = -20101;
                break;
            case 1: // install succeeded
                result = 0;
                break;
            default:
                result = -1;
        }
        LogUtils.debug("installResultConvert result = {}", result);
        return result;
    }

    /**
     * Codes -1 through -5 map to -20201 through -20205, and 1 maps to 0. All other values,
     * including 0 and -6, become -1.
     */
    private int convertUninstallResult(int uninstallResult) {
        LogUtils.debug("uninstallResultConvert uninstallResult = {}", uninstallResult);
        int result = -1;
        switch (uninstallResult) {
            case -5:
                result = -20205;
                break;
            case -4:
                result = -20204;
                break;
            case -3:
                result = -20203;
                break;
            case -2:
                result = -20202;
                break;
            case -1:
                result = -20201;
                break;
            case 1: // uninstall succeeded
                result = 0;
                break;
            default:
                result = -1;
        }
        LogUtils.debug("uninstallResultConvert result = {}", result);
        return result;
    }

    /**
     * 0 stays 0, -1 and -2 both become -2, -3 becomes -20301, and -5 becomes -20302. -4 and any
     * other value fall to the default of -1.
     */
    private int convertUpdateTmsResult(int ret) {
        LogUtils.debug("updateTmsResultConvert updateTmsResult = {}", ret);
        int result = -1;
        switch (ret) {
            case 0:
                result = 0;
                break;
            case -1:
            case -2:
                result = -2;
                break;
            case -3:
                result = -20301;
                break;
            case -5:
                result = -20302;
                break;
            default:
                result = -1;
        }
        LogUtils.debug("updateTmsResultConvert result = {}", result);
        return result;
    }
}
