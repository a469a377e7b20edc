/*
 * Lists device kinds, each tied to a default printer type; HardwareUtils.deviceType picks among
 * them.
 */
package com.mileria.kassa.utils

import com.mileria.kassa.printer.PrinterType

enum class DeviceType(val defaultPrinter: PrinterType){

    PHONE(PrinterType.UNDEFINED),
    UBX_i9100(PrinterType.APOLLO_i9100_INT),
    XGD_N5(PrinterType.DORVOVAN_INT),
    SUNMI(PrinterType.SUNMI_INT)
}
