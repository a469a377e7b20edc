/*
 * Lists how a printer is attached: built in or over Bluetooth.
 */
package com.mileria.kassa.printer

enum class PrinterConnectionType {
    INTERNAL,
    BLUETOOTH,
}
