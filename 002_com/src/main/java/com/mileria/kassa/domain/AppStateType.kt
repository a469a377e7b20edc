/*
 * Int codes for sale, money back and shift close, restricted by a source-only IntDef annotation
 * for lint checks.
 */
package com.mileria.kassa.domain

import androidx.annotation.IntDef

@IntDef(AppStateType.TYPE_SALE, AppStateType.TYPE_MONEY_BACK, AppStateType.TYPE_SHIFT_CLOSE)
@Retention(AnnotationRetention.SOURCE)
annotation class AppStateType {
    companion object {
        const val TYPE_SALE = 1
        const val TYPE_MONEY_BACK = 2
        const val TYPE_SHIFT_CLOSE = 3
    }
}
