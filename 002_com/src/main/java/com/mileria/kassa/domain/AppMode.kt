/*
 * Lists the app's working modes, each giving a display name through toString and the license type
 * that AppLicenser.checkLicense checks; an empty license type, as for KASSA, means the mode needs
 * no license.
 */
package com.mileria.kassa.domain

enum class AppMode {

    KASSA {
        override fun toString(): String {
            return "Касса (базовый функционал)"
        }

        override fun licenseType(): String {
            return ""
        }

    },

    COURIER_MOY_SKLAD {
        override fun toString(): String {
            return "Курьер (\"Мой Склад\")"
        }

        override fun licenseType(): String {
            return "TitanCourier"
        }
    },

    POS_MOY_SKLAD {
        override fun toString(): String {
            return "POS (\"Мой Склад\")"
        }

        override fun licenseType(): String {
            return "PosMoySklad"
        }
    };

    abstract fun licenseType(): String

}
