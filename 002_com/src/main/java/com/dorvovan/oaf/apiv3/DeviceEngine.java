/*
 * Declares the entry point through which an app reaches the terminal's hardware and payment
 * services. These cover device info, printer, card reader, scanners, beeper, LEDs, keypads, the
 * security module, EMV handlers, per-card-type handlers and platform operations such as app
 * install and system time. An instance is obtained from APIProxy.getDeviceEngine. Each getter
 * returns the object for one module, and the work is done on that object.
 */
package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.card.cpu.CPUCardHandler;
import com.dorvovan.oaf.apiv3.card.memory.MemoryCardHandler;
import com.dorvovan.oaf.apiv3.card.mifare.DesfireHandler;
import com.dorvovan.oaf.apiv3.card.mifare.M1CardHandler;
import com.dorvovan.oaf.apiv3.card.rf15693.Rf15693CardHandler;
import com.dorvovan.oaf.apiv3.card.ultralight.UltralightCCardHandler;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.led.LEDDriver;
import com.dorvovan.oaf.apiv3.device.numberkeyborad.NumberKeyborad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.Printer;
import com.dorvovan.oaf.apiv3.device.reader.CardReader;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner;
import com.dorvovan.oaf.apiv3.device.scanner.Scanner2;
import com.dorvovan.oaf.apiv3.device.serialport.SerialPortDriver;
import com.dorvovan.oaf.apiv3.emv.EmvHandler;
import com.dorvovan.oaf.apiv3.emv.EmvHandler2;
import com.dorvovan.oaf.apiv3.facedetect.FaceDevice;
import com.dorvovan.oaf.apiv3.hsm.HSMDevice;
import com.dorvovan.oaf.apiv3.platform.Platform;

/**
 * Only some getters take an argument. getSerialPortDriver selects by port number, the CPU and
 * memory card handlers by CardSlotTypeEnum slot, and both EMV handler getters by an appCode
 * string; every other getter takes none. installApp and uninstallApp return an int and report
 * progress through OnAppOperatListener, and both are marked deprecated.
 */
public interface DeviceEngine {
	
	/**
	 * 获取设备信息
	 */
	DeviceInfo getDeviceInfo();

	/**
	 * 获取打印机实例
	 */
	Printer getPrinter();
	
	/**
	 * 获取读卡器实例
	 */
	CardReader getCardReader();
	
	/**
	 * 获取条码扫描仪实例
	 */
	Scanner getScanner();

	/**
	 * 获取人脸设备实例
	 */
	FaceDevice getFaceDevice();

	/**
	 * 获取条码扫描仪实例
	 */
	Scanner2 getScanner2();
	
	/**
	 * 获取蜂鸣器实例
	 */
	Beeper getBeeper();

	/**
	 * 获取串口实例
	 * @param port 端口序号
	 */
	SerialPortDriver getSerialPortDriver(int port);
	
  	/**
	 * 获取基础指示灯实例
	 */ 
	LEDDriver getLEDDriver();

	/**
	 * 获取加密模块实例
	 */
	HSMDevice getHSMDevice();
	/**
	 * 获取数字键盘实例
	 */
	NumberKeyborad getNumberKeyborad();
	
		
	/**
	 * 获取密码键盘实例	
	 */
    PinPad getPinPad();

	/**
	 * 获取EMV处理的实例
	 */
	EmvHandler getEmvHandler(String appCode);

	/**
	 * 获取EMV处理的实例
	 */
	EmvHandler2 getEmvHandler2(String appCode);

	/**
	 * 获取CPU卡操作实例
	 * @param slot 卡槽类型
	 */
	CPUCardHandler getCPUCardHandler(CardSlotTypeEnum slot);

	/**
	 * 获取存储卡操作实例
	 * @param slot 卡槽类型
	 */
	MemoryCardHandler getMemoryCardHandler(CardSlotTypeEnum slot);
	
	/**
	 * 获取Mifaredesfire CPU卡操作实例
	 */
	DesfireHandler getDesfireHandler();

	/**
	 * 获取M1卡读操作实例
	 */
	M1CardHandler getM1CardHandler();

	/**
	 * 获取Ultralight C读操作实例
	 */
	UltralightCCardHandler getUltralightCCardHandler();

	/** 
         * 获取Rf15693读操作实例
         */
	Rf15693CardHandler getRf15693CardHandler();
	
	/**
	 * Returns the Platform module. SdkResult reserves codes from -20000 downward for Platform,
	 * with separate install, uninstall and update sub-blocks.
	 */
	Platform getPlatform();

	/**
	 * 安装应用
	 * @param apkFilePath 应用安装文件路径
	 * @param listener 安装监听器
	 */
	@Deprecated
	int installApp(String apkFilePath, OnAppOperatListener listener);
	/**
	 * 卸载应用
	 * @param packageName 应用所在包名
	 * @param listener 卸载监听器
	 */
	@Deprecated
	int uninstallApp(String packageName, OnAppOperatListener listener);

	/**
	 * 设置系统时间
	 */
	void setSystemClock(String time);
}
