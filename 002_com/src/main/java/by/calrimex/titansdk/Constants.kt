/*
 * Internal string constants for the SDK module: dotted identifiers that share the
 * by.calrimex.titansdk prefix, two plain key names, a marker value, and the package names, an API
 * class name and a result permission of the kassa app. Internal visibility keeps them out of the
 * public API.
 */
package by.calrimex.titansdk

//values
internal const val TITAN_SDK_CHECK = "by.calrimex.titansdk.check"
internal const val TITAN_SDK_REPRINT = "by.calrimex.titansdk.reprint"
/**
 * Differs from TITAN_SDK_REPRINT only by its trailing Z, so the two values must stay distinct when
 * either one is edited.
 */
internal const val TITAN_SDK_REPRINT_Z = "by.calrimex.titansdk.reprintZ"
internal const val TITAN_SDK_XREPORT = "by.calrimex.titansdk.xReport"
internal const val TITAN_SDK_CLOSESHIFT = "by.calrimex.titansdk.closeShift"
internal const val TITAN_SDK_OPENSHIFT = "by.calrimex.titansdk.openShift"
internal const val TITAN_SDK_MONEYORDER = "by.calrimex.titansdk.moneyOrder"
internal const val TITAN_SDK_ROLLBACK = "by.calrimex.titansdk.rollback"
internal const val TITAN_SDK_PRINT_TAPE = "by.calrimex.titansdk.printTape"
internal const val TITAN_SDK_INFO = "by.calrimex.titansdk.info"
internal const val TITAN_SDK_VERSION = "by.calrimex.titansdk.version"
internal const val TITAN_SDK_OPEN = "by.calrimex.titansdk.open"

internal const val TITAN_SDK_ACTION = "titanSdkAction"
internal const val TITAN_SDK_DATA = "titanSdkData"
internal const val TITAN_NOT_PRINTED = "not_printed"

//titan info
internal const val MILERIA_KASSA = "com.mileria.kassa"
internal const val MILERIA_KASSA_SDK_API = "com.mileria.kassa.ui.api.SdkApi"
internal const val MILERIA_SKO = "com.mileria.cko"
/**
 * Signature permission of the kassa app; a result broadcast reaches the SDK only from an app that
 * holds it.
 */
internal const val MILERIA_KASSA_RESULT_PERMISSION = "com.mileria.kassa.SDK_RESULT_PERMISSION"
