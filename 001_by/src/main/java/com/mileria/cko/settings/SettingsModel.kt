/*
 * Mutable holder for the connection and cashier settings, plus the preference key names under
 * which each field is stored.
 */
package com.mileria.cko.settings

class SettingsModel(
    var url: String?,
    var unp: String?,
    var kassaId: String?,
    var serialNumber: String?,
    var pinCode: String?,
    var deviceId: String?,
    var worker: String?
) {
    /**
     * These strings are the keys already on disk. Renaming one makes values saved under the old
     * key unreadable.
     */
    companion object {
        const val URL_KEY = "url"
        const val UNP_KEY = "unp"
        const val KASSA_ID_KEY = "kassa_id"
        const val SERIAL_NUMBER_KEY = "serial_number"
        const val PIN_CODE_KEY = "pin_code"
        const val DEVICE_ID_KEY = "device_code"
        const val KASA_WORKER_KEY = "kassa_worker_key"
    }
}
