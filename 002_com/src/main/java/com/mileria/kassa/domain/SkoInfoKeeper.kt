/*
 * Process-wide shift and register details. Some values sit in plain in-memory fields. The others
 * have no field and pass each read and write to a SettingsKeeper.
 */
package com.mileria.kassa.domain

import com.mileria.kassa.data.ShiftInfo

class SkoInfoKeeper {
    companion object {
        /**
         * These plain fields start at zero, and buildVersion starts empty.
         */
        var pinMaxLength: Int = 0
        val shiftInfo = ShiftInfo()
        var documentsToSendCount = 0
        /**
         * Each get or set builds a new SettingsKeeper, so nothing is cached here; the value is
         * whatever that object returns at that moment.
         */
        var isShiftOpen: Boolean
            get() = SettingsKeeper().isShiftOpen
            set(value) { SettingsKeeper().isShiftOpen = value }

        var shiftIsExpered: Boolean
            get() = SettingsKeeper().shiftIsExpered
            set(value) { SettingsKeeper().shiftIsExpered = value }

        var unp: String
            get() = SettingsKeeper().skoInfoUnp
            set(value) { SettingsKeeper().skoInfoUnp = value }

        var orgName: String
            get() = SettingsKeeper().skoInfoOrgName
            set(value) { SettingsKeeper().skoInfoOrgName = value }

        var kassaNumber: String
            get() = SettingsKeeper().skoInfoKassaNumber
            set(value) { SettingsKeeper().skoInfoKassaNumber = value }

        var deviceSerialNumber: String
            get() = SettingsKeeper().skoInfoDeviceNumber
            set(value) { SettingsKeeper().skoInfoDeviceNumber = value }

        var skoVersion: String
            get() = SettingsKeeper().skoVersion
            set(value) { SettingsKeeper().skoVersion = value }

        var buildVersion: String = ""

        var codeVersion = 0L
    }
}
