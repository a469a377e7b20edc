/*
 * Carries the terminal's serial number, KSN, model, version strings, vendor, the isSupportGM flag
 * and an EmvKernelVersionInfo as read-only values.
 */
package com.dorvovan.oaf.apiv3;

/**
 * The fields are protected and have no setters, so only subclasses or same-package code fill them.
 * An unset string reads as null and isSupportGM reads as false.
 */
public class DeviceInfo {

	protected String  sn;  /*机具序列号*/

	protected String  ksn;  /*机具KSN*/

	protected String model;   /*机具型号*/

	protected String osVer;   /*Android 系统版本*/

	protected String sdkVer;   /*SDK 版本*/

	protected String firmWareVer;   /*Firm 版本*/

	protected String kernelVer;   /*内核版本*/	

	protected String vendor;	   /*厂商信息*/

	protected boolean isSupportGM;        /*是否支持国密算法*/
	
	protected String firmWareFullVersion;	   /*固件版本完整版本号信息*/

	/**
	 * This stays null unless it is filled, so callers need a null check before reading kernel
	 * versions through it.
	 */
	protected EmvKernelVersionInfo emvKernelVersionInfo;	/*EMV内核版本*/

	public String getSn() {
		return sn;
	}

	/**
	 * 获取KSN信息
	 */
	public String getKsn() {
		return ksn;
	}

	
	/**
	 * 获取硬件型号
	 */
	public String getModel() {
		return model;
	}

	/**
	 * 获取操作系统版本
	 * @return 操作系统版本
	 */
	public String getOsVer() {
		return osVer;
	}

	
	public String getSdkVer() {
		return sdkVer;
	}
	
	
	public String getFirmWareVer() {
		return firmWareVer;
	}

	
	public String getKernelVer() {
		return kernelVer;
	}
	
	/**
	 * 获取设备厂商信息
	 */
	public String getVendor() {
		return vendor;
	}
	
	
	public boolean isSupportGM() {
		return isSupportGM;
	}

	public EmvKernelVersionInfo getEmvKernelVersionInfo() {
		return emvKernelVersionInfo;
	}

	public String getFirmWareFullVersion() {
		return firmWareFullVersion;
	}
}
