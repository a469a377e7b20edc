/*
 * Flips two USB hardware switches through sysfs writes and classifies the device from its
 * manufacturer and model.
 */
package com.mileria.kassa.utils

import android.os.Build
import android.util.Log

import java.io.FileOutputStream
import java.io.IOException

class HardwareUtils {

    @Throws(IOException::class)
    fun enableInternatUsb(){
        toggleSettings("1", "1")
    }

    @Throws(IOException::class)
    fun disableInternatUsb(){
        toggleSettings("0", "0")
    }

    /**
     * Writes gp to the first file, then otg to the second; a failure skips the rest and is only
     * logged, never passed to the caller.
     */
    @Throws(IOException::class)
    private fun toggleSettings(gp: String, otg: String){
        var f: FileOutputStream? = null
        try {
            f =
                FileOutputStream("/sys/class/ugp_ctrl/gp_usb_sw_ctrl/enable")
            f.write(gp.toByteArray())
            // Closing here leaves the finally block only the second stream to close.
            f.close()

            f =
                FileOutputStream("/sys/devices/soc/78d9000.usb/otg_enable")
            f.write(otg.toByteArray())
        }
        catch (e: Exception) {
            e.printStackTrace()
            Log.e("HardwareUtils", e.localizedMessage!!)
        } finally {
            // Closes whichever stream is still open; f stays null if the first open failed.
            f?.close()
        }
    }

    /**
     * Substring checks run in order, e.g. manufacturer XGD and model N5 give "XGD N5", so XGD_N5;
     * unmatched strings give PHONE.
     */
    fun deviceType(): DeviceType{
        val deviceId = "${Build.MANUFACTURER} ${Build.MODEL}"

        return  if(deviceId.contains("UBX i9100")){
            DeviceType.UBX_i9100
        }else if(deviceId.contains("XGD N5") || deviceId.contains("sprd N86")){
            DeviceType.XGD_N5
        }else if (deviceId.contains("SUNMI")) {
            DeviceType.SUNMI
        } else{
            DeviceType.PHONE
        }
    }
}
