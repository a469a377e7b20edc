/*
 * Stores and restores the cash register app's settings in one private SharedPreferences file,
 * where each property maps to a single key. Every getter reads straight from the preferences with
 * a fallback default, and every setter writes through apply(). Enum settings are kept as ordinals
 * and checked against the current entry count when read back. The retail store is kept as Gson
 * JSON. restoreFromFile reads a "key: value" text file from the app's external files folder,
 * checks each pair, and applies it through the same setters, so their side effects run as well. It
 * returns a status message.
 */
package com.mileria.kassa.domain

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.moysklad.RetailStore
import com.mileria.kassa.helper.CertHelper
import com.mileria.kassa.printer.PrinterType
import com.mileria.kassa.utils.BuildUtil
import com.mileria.kassa.utils.HardwareUtils
import java.io.File
import kotlinx.coroutines.runBlocking

class SettingsKeeper {
    /**
     * Nothing is cached in the class, so every get reads the preferences again. apply() updates
     * the in-memory copy at once and writes to disk in the background, so a read right after a set
     * already sees the new value.
     */
    private var sharedPreferences: SharedPreferences =
        MileRiaApplication.application.getSharedPreferences("settings_pref", Context.MODE_PRIVATE)
    /**
     * Prefix shared by every error message that restoreFromFile returns, including those built by
     * errorValue.
     */
    private val err = "Ошибка загрузки конфигурационного файла"

    /**
     * Kept as text rather than a number; reads as an empty string until it is first set.
     */
    var trnCounter: String
        get() = sharedPreferences.getString("TrnCounter", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("TrnCounter", value).apply()
        }

    var defaultFontFile: String
        get() = sharedPreferences.getString("defaultFontFile", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("defaultFontFile", value).apply()
        }

    /**
     * The four SkoInfoKeeper_ string keys each read back as an empty string when they have never
     * been written.
     */
    var skoInfoDeviceNumber: String
        get() = sharedPreferences.getString("SkoInfoKeeper_deviceSerialNumber", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("SkoInfoKeeper_deviceSerialNumber", value).apply()
        }

    var skoInfoKassaNumber: String
        get() = sharedPreferences.getString("SkoInfoKeeper_kassaNumber", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("SkoInfoKeeper_kassaNumber", value).apply()
        }

    var skoInfoOrgName: String
        get() = sharedPreferences.getString("SkoInfoKeeper_orgName", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("SkoInfoKeeper_orgName", value).apply()
        }

    var skoInfoUnp: String
        get() = sharedPreferences.getString("SkoInfoKeeper_unp", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("SkoInfoKeeper_unp", value).apply()
        }

    var moySkladCourierId: String
        get() = sharedPreferences.getString("moy_sklad_courier_id", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("moy_sklad_courier_id", value).apply()
        }

    var moySkladCredintails: String
        get() = sharedPreferences.getString("moy_sklad_credintails", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("moy_sklad_credintails", value).apply()
        }

    var moySkladToken: String
        get() = sharedPreferences.getString("moy_sklad_token", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("moy_sklad_token", value).apply()
        }

    var moySkladUserName: String
        get() = sharedPreferences.getString("moy_sklad_user_mame", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("moy_sklad_user_mame", value).apply()
        }

    /**
     * Address of the MoySklad server; the JSON API and the POS API are under it.
     */
    var moySkladUrl: String
        get() = sharedPreferences.getString("moy_sklad_url", "https://online.moysklad.ru").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("moy_sklad_url", value).apply()
        }

    var cashewPosId: String
        get() = sharedPreferences.getString("cashew_pos_id", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("cashew_pos_id", value).apply()
        }

    var cashewApiKey: String
        get() = sharedPreferences.getString("cashew_api_key", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("cashew_api_key", value).apply()
        }

    /**
     * Base addresses of the Cashew merchant API for live and test accounts; the given ones by default.
     */
    var cashewUrl: String
        get() = sharedPreferences.getString("cashew_url", Cashew.BASE_API_URL).orEmpty()
        set(value) {
            sharedPreferences.edit().putString("cashew_url", value).apply()
        }
    var cashewTestUrl: String
        get() = sharedPreferences.getString("cashew_test_url", Cashew.BASE_TEST_API_URL).orEmpty()
        set(value) {
            sharedPreferences.edit().putString("cashew_test_url", value).apply()
        }

    /**
     * The caller's type string is used as the key itself, so it shares one namespace with every
     * other key in this file. Reads as empty when unset.
     */
    fun getLicense(type: String): String {
        return sharedPreferences.getString(type, "").orEmpty()
    }

    /**
     * Writes under the same raw key that getLicense reads.
     */
    fun setLicense(type: String, value: String) {
        sharedPreferences.edit().putString(type, value).apply()
    }

    /**
     * Base address of the vendor's licence, blacklist and update server; empty means its own two
     * hosts (MileRiaApplication.getUpdateUrls).
     */
    var vendorServerUrl: String
        get() = sharedPreferences.getString("vendor_server_url", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("vendor_server_url", value).apply()
        }

    var pinCode: String
        get() = sharedPreferences.getString("pinCode", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("pinCode", value).apply()
        }

    var skoBlocked: Boolean
        get() = sharedPreferences.getBoolean("sko_blocked", false)
        set(value) {
            sharedPreferences.edit().putBoolean("sko_blocked", value).apply()
        }

    /**
     * When never written, autoCloseDay and paperCheckAllways start true, while the other flags in
     * this group start false.
     */
    var autoCloseDay: Boolean
        get() = sharedPreferences.getBoolean("auto_close_day", true)
        set(value) {
            sharedPreferences.edit().putBoolean("auto_close_day", value).apply()
        }

    var full_report_close_day: Boolean
        get() = sharedPreferences.getBoolean("full_report_close_day", false)
        set(value) {
            sharedPreferences.edit().putBoolean("full_report_close_day", value).apply()
        }

    var paperCheckAllways: Boolean
        get() = sharedPreferences.getBoolean("paper_check_allways", true)
        set(value) {
            sharedPreferences.edit().putBoolean("paper_check_allways", value).apply()
        }

    var goodsCheckAllwaysPrint: Boolean
        get() = sharedPreferences.getBoolean("goods_check_allways", false)
        set(value) {
            sharedPreferences.edit().putBoolean("goods_check_allways", value).apply()
        }

    var checkEmail: Boolean
        get() = sharedPreferences.getBoolean("check_email", false)
        set(value) {
            sharedPreferences.edit().putBoolean("check_email", value).apply()
        }

    var autoCloseCheque: Boolean
        get() = sharedPreferences.getBoolean("auto_close_cheque", false)
        set(value) {
            sharedPreferences.edit().putBoolean("auto_close_cheque", value).apply()
        }

    var externalCheck: Boolean
        get() = sharedPreferences.getBoolean("external_check", false)
        set(value) {
            sharedPreferences.edit().putBoolean("external_check", value).apply()
        }

    var allwaysPrintQuantity: Boolean
        get() = sharedPreferences.getBoolean("allways_print_quantity", false)
        set(value) {
            sharedPreferences.edit().putBoolean("allways_print_quantity", value).apply()
        }

    /**
     * Both shift flags use the SkoInfoKeeper_ prefix, like the string fields above.
     */
    var shiftIsExpered: Boolean
        get() = sharedPreferences.getBoolean("SkoInfoKeeper_shiftIsExpered", false)
        set(value) {
            sharedPreferences.edit().putBoolean("SkoInfoKeeper_shiftIsExpered", value).apply()
        }

    var isShiftOpen: Boolean
        get() = sharedPreferences.getBoolean("SkoInfoKeeper_isShiftOpen", false)
        set(value) {
            sharedPreferences.edit().putBoolean("SkoInfoKeeper_isShiftOpen", value).apply()
        }

    var isCashewTestMode: Boolean
        get() = sharedPreferences.getBoolean("cashew_test_mode", false)
        set(value) {
            sharedPreferences.edit().putBoolean("cashew_test_mode", value).apply()
        }

    /**
     * Stored as an Int under the key from CertType.idStr(). Only the value 1 reads as true, so 0,
     * a missing key or any other number reads as false.
     */
    var rootCertInstalled: Boolean
        get() = sharedPreferences.getInt(CertHelper.CertType.ROOT_CERT.idStr(), 0) == 1
        set(value) {
            sharedPreferences.edit()
                .putInt(CertHelper.CertType.ROOT_CERT.idStr(), if (value) 1 else 0).apply()
        }

    var putsCertInstalled: Boolean
        get() = sharedPreferences.getInt(CertHelper.CertType.PUTS_CERT.idStr(), 0) == 1
        set(value) {
            sharedPreferences.edit()
                .putInt(CertHelper.CertType.PUTS_CERT.idStr(), if (value) 1 else 0).apply()
        }

    /**
     * The mode is kept per device serial, so serial "A1" uses the key "app_mode_A1", and each
     * device number has its own saved mode.
     */
    fun getAppMode(deviceSerialNumber: String): AppMode {
        val currentType = sharedPreferences.getInt(
            "app_mode_${deviceSerialNumber}",
            MileRiaApplication.defaultAppMode.ordinal
        )
        // A stored ordinal that is too large falls back to the default mode. For example, 5 when
        // AppMode has 3 entries returns MileRiaApplication.defaultAppMode.
        return if (currentType < AppMode.values().size) AppMode.values()[currentType] else MileRiaApplication.defaultAppMode
    }

    fun setAppMode(value: AppMode, deviceSerialNumber: String) {
        // Saved as an ordinal, so reordering the AppMode entries changes what the values already
        // stored mean.
        sharedPreferences.edit().putInt("app_mode_${deviceSerialNumber}", value.ordinal).apply()
    }

    var cashierName: String
        get() {
            val res = sharedPreferences.getString("user_name", "Кассир")
            // A blank stored value is read back as the default name, the same way the setter
            // treats blank input.
            return if (res.isNullOrBlank()) "Кассир" else res
        }
        set(value) {
            // Cashier name is stored with at most 16 characters and then pushed to the SKO
            var realValue = if (value.isNullOrEmpty() || value.isBlank()) "Кассир" else value
            // A 20-character name keeps indices 0..15, which is its first 16 characters. Shorter
            // names are stored unchanged.
            if (realValue.length > 16) realValue = realValue.substring(0..15)
            sharedPreferences.edit().putString("user_name", realValue).apply()

            // The name is stored before this call. runBlocking holds the calling thread until
            // SkoManager.setCashier() returns, and this also happens when restoreFromFile applies
            // the Cashier key.
            runBlocking { SkoManager.setCashier() }
        }

    var billHeader: String
        get() = sharedPreferences.getString("bill_header", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("bill_header", value).apply()
        }

    var billFooter: String
        get() = sharedPreferences.getString("bill_footer", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("bill_footer", value).apply()
        }

    /**
     * The default depends on the build: card sum editing is on by default only when BuildUtil
     * reports that card payments are not allowed.
     */
    var enableCardSumEdit: Boolean
        get() = sharedPreferences.getBoolean("enable_card_edit", !BuildUtil.isCardPaymentsAllowed())
        set(value) {
            sharedPreferences.edit().putBoolean("enable_card_edit", value).apply()
        }

    var createMoneyOrderOnCloseShift: Boolean
        get() = sharedPreferences.getBoolean("create_money_order_on_close_shift", false)
        set(value) {
            sharedPreferences.edit().putBoolean("create_money_order_on_close_shift", value).apply()
        }

    var enableCashSumEdit: Boolean
        get() = sharedPreferences.getBoolean("EnableCashSumEdit", true)
        set(value) {
            sharedPreferences.edit().putBoolean("EnableCashSumEdit", value).apply()
        }

    var enableOtherSumEdit: Boolean
        get() = sharedPreferences.getBoolean("EnableOtherSumEdit", true)
        set(value) {
            sharedPreferences.edit().putBoolean("EnableOtherSumEdit", value).apply()
        }

    var enableKassaOrderType: Boolean
        get() = sharedPreferences.getBoolean("ENABLE_KASSA_ORDER_TYPE", false)
        set(value) {
            sharedPreferences.edit().putBoolean("ENABLE_KASSA_ORDER_TYPE", value).apply()
        }

    var printerType: PrinterType
        get() {
            // With nothing stored, the default printer of the device type reported by
            // HardwareUtils is used.
            val currentType = sharedPreferences.getInt(
                "printer_type",
                HardwareUtils().deviceType().defaultPrinter.ordinal
            )
            // An ordinal beyond the PrinterType entries reads as UNDEFINED rather than throwing.
            return if (currentType < PrinterType.values().size) PrinterType.values()[currentType] else PrinterType.UNDEFINED
        }
        set(value) {
            sharedPreferences.edit().putInt("printer_type", value.ordinal).apply()
        }

    var cardPaymentType: CardPaymentType
        get() {
            val currentType = sharedPreferences.getInt("card_payment_type", 0)
            // A missing key and an out-of-range ordinal both give the first CardPaymentType entry.
            return if (currentType < CardPaymentType.values().size) CardPaymentType.values()[currentType] else CardPaymentType.values()[0]
        }
        set(value) {
            sharedPreferences.edit().putInt("card_payment_type", value.ordinal).apply()
        }

    var printerMac: String
        get() = sharedPreferences.getString("printer_MAC", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("printer_MAC", value).apply()
        }

    /**
     * No range check happens here. The default is 25.
     */
    var minimalBatteryLevel: Int
        get() = sharedPreferences.getInt("minimal_battery_level", 25)
        set(value) {
            sharedPreferences.edit().putInt("minimal_battery_level", value).apply()
        }

    var goodsCashSize: Int
        get() = sharedPreferences.getInt("goods_cash_size", 20)
        set(value) {
            sharedPreferences.edit().putInt("goods_cash_size", value).apply()
        }

    /**
     * Defaults to 0. restoreFromFile rejects negative values, but this setter stores whatever it
     * is given.
     */
    var maxGoodsPrice: Int
        get() = sharedPreferences.getInt("MaxGoodsPrice", 0)
        set(value) {
            sharedPreferences.edit().putInt("MaxGoodsPrice", value).apply()
        }

    var moySkladRetailStore: RetailStore
        get() {
            val gson = Gson()
            // When nothing is stored, "{}" is parsed, so a RetailStore whose fields come from no
            // saved data is returned instead of null.
            return gson.fromJson(
                sharedPreferences.getString("MoySkladRetailStore", "{}") ?: "{}",
                RetailStore::class.java
            )
        }
        set(value) {
            // The whole object is serialized on each set and replaces the earlier JSON.
            sharedPreferences.edit().putString("MoySkladRetailStore", Gson().toJson(value)).apply()
        }

    var moySkladShiftId: String
        get() = sharedPreferences.getString("MoySkladShiftId", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("MoySkladShiftId", value).apply()
        }

    var skoVersion: String
        get() = sharedPreferences.getString("skoVersion", "").orEmpty()
        set(value) {
            sharedPreferences.edit().putString("skoVersion", value).apply()
        }

    private fun String.isBoolean(): Boolean {
        // True only for "true" or "false" in any letter case, so "TRUE" passes and "yes" fails.
        // The Kotlin toBoolean used afterwards also ignores case, so "TRUE" becomes true.
        return !(this.lowercase() != "true" && this.lowercase() != "false")
    }

    private fun errorValue(name: String): String {
        // Builds the error for a key whose value failed validation, naming that key after the
        // shared prefix.
        return "$err: недопустимое значение параметра $name"
    }

    /**
     * Returns an empty string when there is no file, an error message starting with err when
     * something fails, or a success message when every pair is applied.
     */
    fun restoreFromFile(context: Context): String {
        val path = context.getExternalFilesDir(null)
        val file = File(path, "MileRiaMobile.yaml")
        try {
            // A missing file is not an error: the empty result lets callers tell "nothing to
            // restore" apart from a failure.
            if (!file.exists()) {
                Log.d("SettingsManager", "Config file not exists: ${file.absolutePath}")
                return ""
            }
        } catch (e: SecurityException) {
            e.message?.let { Log.e("SettingsManager", it) }
            return "$err: ${e.message}"
        }

        val confData = ArrayList<Pair<String, String>>()
        // All lines are parsed before any setting is written, so a format error anywhere in the
        // file leaves every setting untouched.
        for (confLine in file.readLines()) {
            val line = confLine.trim()
            // Lines are trimmed first, so an indented "#" line is also skipped as a comment.
            if (line.startsWith("#")) continue

            // Only the first colon splits a line, so "Header: Shop: 1" gives the key "Header" and
            // the value "Shop: 1".
            var index = line.indexOf(":")
            // index < 1 rejects a line with no colon or with an empty key. A colon as the last
            // character means the value is empty.
            if (index < 1 || index == line.length - 1) {
                return "$err: неверный формат строки!\n$line"
            }
            confData.add(
                Pair(
                    line.substring(0, index).trim(),
                    line.substring(index + 1).trim()
                )
            )
        }

        // A file that holds only comment lines ends up here as empty.
        if (confData.size == 0) {
            Log.e("SettingsManager", "Config file is empty")
            return "$err: отсутствуют данные!"
        }

        // Pairs are applied in file order, so a repeated key keeps its last value. The first bad
        // pair returns at once, and the settings applied before it stay written.
        for (data in confData) {
            when (data.first) {
                "Cashier" -> {
                    // Goes through the cashierName setter, so the 16-character cut and the SKO
                    // push both apply.
                    cashierName = data.second
                }

                "Header" -> billHeader = data.second
                "Footer" -> billFooter = data.second

                "PaperCheckAllwaysPrint" -> {
                    // Every boolean key below uses the same check, so "yes" or "1" aborts with an
                    // error naming that key.
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    paperCheckAllways = data.second.toBoolean()
                }

                "GoodsCheckAllwaysPrint" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    goodsCheckAllwaysPrint = data.second.toBoolean()
                }

                "ECheckByDefault" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    checkEmail = data.second.toBoolean()
                }

                "ExternalECheck" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    externalCheck = data.second.toBoolean()
                }

                "AutoCloseCheck" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    autoCloseCheque = data.second.toBoolean()
                }

                "AllwaysPrintQuantity" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    allwaysPrintQuantity = data.second.toBoolean()
                }

                "AutoCloseDay" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    autoCloseDay = data.second.toBoolean()
                }

                "EnableCashSum" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    enableCashSumEdit = data.second.toBoolean()
                }

                "EnableCardSum" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    enableCardSumEdit = data.second.toBoolean()
                }

                "EnableOtherSum" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    enableOtherSumEdit = data.second.toBoolean()
                }

                "EnableGoodsType" -> {
                    if (!data.second.isBoolean()) return errorValue(data.first)
                    enableKassaOrderType = data.second.toBoolean()
                }

                "\u0421ardPaymentType", "CardPaymentType" -> {
                    try {
                        val value = data.second.toInt()
                        // The range is checked before indexing. With three CardPaymentType
                        // entries, "3" or "-1" is rejected.
                        if (value < 0 || value >= CardPaymentType.values().size) {
                            return errorValue(data.first)
                        }
                        cardPaymentType =
                            CardPaymentType.values()[value]
                    } catch (e: NumberFormatException) {
                        return errorValue(data.first)
                    }
                }

                "MaxGoodsPrice" -> {
                    // toInt throws NumberFormatException for inputs like "12.5", "abc" or a number
                    // beyond Int, and that is turned into the same error as a negative value.
                    try {
                        val value = data.second.toInt()
                        if (value < 0) return errorValue(data.first)
                        maxGoodsPrice = value
                    } catch (e: NumberFormatException) {
                        return errorValue(data.first)
                    }
                }

                "GoodsCashSize" -> {
                    try {
                        val value = data.second.toInt()
                        if (value < 0) return errorValue(data.first)
                        goodsCashSize = value
                    } catch (e: NumberFormatException) {
                        return errorValue(data.first)
                    }
                }

                else -> return "$err: неизвестный параметр ${data.first}"
            }
        }
        // Reached only after every pair has been validated and stored.
        return "Конфигурация восстановлена успешно!"
    }
}
