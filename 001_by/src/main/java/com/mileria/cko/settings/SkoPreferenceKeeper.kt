/*
 * Saves settings to the private "sko_settings" preferences file and rebuilds a fresh SettingsModel
 * from it on every read. The worker is stored separately, by updateKassaWorker. A second file,
 * "sos_values", holds Long counters keyed by type. Every write uses apply(), which changes the
 * in-memory values at once and saves to disk in the background.
 */
package com.mileria.cko.settings

import android.content.Context

import com.mileria.cko.SkoApplication

object SkoPreferenceKeeper {

    private const val PREFERENCES_NAME = "sko_settings"

    /**
     * The model's worker field is not written here; it changes only through updateKassaWorker. A
     * null field removes its key, so it reads back as "".
     */
    fun updateSettings(settingsModel: SettingsModel) {
        val sharedPref = SkoApplication.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString(SettingsModel.URL_KEY, settingsModel.url)
            putString(SettingsModel.UNP_KEY, settingsModel.unp)
            putString(SettingsModel.KASSA_ID_KEY, settingsModel.kassaId)
            putString(SettingsModel.SERIAL_NUMBER_KEY, settingsModel.serialNumber)
            putString(SettingsModel.PIN_CODE_KEY, settingsModel.pinCode)
            putString(SettingsModel.DEVICE_ID_KEY, settingsModel.deviceId)
            apply()
        }
    }

    fun updateKassaWorker(kassaWorker: String?) {
        val sharedPref = SkoApplication.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putString(SettingsModel.KASA_WORKER_KEY, kassaWorker)
            apply()
        }
    }

    /**
     * A key that is missing reads as "" rather than null, so fields are null only if a null is
     * stored directly.
     */
    private fun readSettings(): SettingsModel {
        val sharedPref = SkoApplication.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

        val url = sharedPref.getString(SettingsModel.URL_KEY, "")
        val unp = sharedPref.getString(SettingsModel.UNP_KEY, "")
        val kassaId = sharedPref.getString(SettingsModel.KASSA_ID_KEY, "")
        val serialNumber = sharedPref.getString(SettingsModel.SERIAL_NUMBER_KEY, "")
        val pinCode = sharedPref.getString(SettingsModel.PIN_CODE_KEY, "")
        val deviceId = sharedPref.getString(SettingsModel.DEVICE_ID_KEY, "")
        val worker = sharedPref.getString(SettingsModel.KASA_WORKER_KEY, "")

        return SettingsModel(url, unp, kassaId, serialNumber, pinCode, deviceId, worker)
    }

    /**
     * Each access rereads the file. Edits to the returned model are not saved until it is passed
     * to updateSettings.
     */
    val settings: SettingsModel
        get() = readSettings()

    fun writeSosNumber(sosType: String, number: Long) {
        val sharedPref = SkoApplication.application.getSharedPreferences("sos_values", Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putLong(sosType, number)
            apply()
        }
    }

    /**
     * A type that was never written reads as 0.
     */
    fun readSosNumber(sosType: String): Long {
        val sharedPref = SkoApplication.application.getSharedPreferences("sos_values", Context.MODE_PRIVATE)

        return sharedPref.getLong(sosType, 0)
    }
}
