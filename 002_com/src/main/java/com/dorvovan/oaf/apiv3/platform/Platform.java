/*
 * Terminal control calls, most returning an int code. installApp and uninstallApp also take an
 * OnAppOperatListener, and the firmware, boot logo and boot animation updates take a file path.
 * Buttons, the control bar, USB CDC and radio settings come in enable and disable pairs, and some
 * have a status getter.
 */
package com.dorvovan.oaf.apiv3.platform;

import com.dorvovan.oaf.apiv3.OnAppOperatListener;

/**
 * System control of the terminal: apps, firmware, keys, network, beeper.
 */
public interface Platform {
    int installApp(String apkPath, OnAppOperatListener listener);
    int uninstallApp(String packageName, OnAppOperatListener listener);
    int updateFirmware(String firmwareFilePath);
    int updateBootLogo(String logoFilePath);
    int updateBootAnimation(String animationFilePath);
    int shutDownDevice();
    int rebootDevice();
    int setNtpServer(String server);
    int enableUsbCdc();
    int disableUsbCdc();
    boolean getUsbCdcStatus();
    int enableMobileData();
    int disableMobileData();
    int enableDataRoaming();
    int disableDataRoaming();
    int enableAirplaneMode();
    int disableAirplaneMode();
    boolean getAirplaneModeStatus();
    int enableHomeButton();
    int disableHomeButton();
    int enableTaskButton();
    int disableTaskButton();
    int enablePowerButton();
    int disablePowerButton();
    int enableControlBar();
    int disableControlBar();
    /**
     * A general entry point taking a method number and two byte arrays and returning bytes; this
     * interface does not fix their formats.
     */
    byte[] executeGeneralMethod(int methodId, byte[] inParam, byte[] extraParam);
    void setBeepMode(BeepVolumeModeEnum mode, int volumeIndex);
}
