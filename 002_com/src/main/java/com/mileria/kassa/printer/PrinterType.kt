/*
 * Lists the supported printer models. Each constant carries its connection type and overrides
 * toString with the label used to show it.
 */
package com.mileria.kassa.printer

enum class PrinterType(val connectionType: PrinterConnectionType) {
    /**
     * Even the undetermined model needs a connection type, so it counts as internal.
     */
    UNDEFINED(connectionType = PrinterConnectionType.INTERNAL) {
        override fun toString(): String {
            return "Не определен"
        }
    },

    APOLLO_i9100_INT(connectionType = PrinterConnectionType.INTERNAL) {
        override fun toString(): String {
            return "APOLLO i9100 internal"
        }
    },

    /**
     * The only model listed here that connects over Bluetooth.
     */
    BABY280(connectionType = PrinterConnectionType.BLUETOOTH) {
        override fun toString(): String {
            return "Baby280 bluetooth"
        }
    },

    DORVOVAN_INT(connectionType = PrinterConnectionType.INTERNAL) {
        override fun toString(): String {
            return "DORVOVAN internal"
        }
    },

    SUNMI_INT(connectionType = PrinterConnectionType.INTERNAL) {
        override fun toString(): String {
            return "SUNMI internal"
        }
    },
}
