/*
 * Stores a close-shift record dated by fromSKODate from the JSON's shiftCloseDate, which getString
 * requires to be present.
 */
package com.mileria.kassa.ui.kassa

import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.domain.MoySklad

import org.json.JSONObject

suspend fun insertCloseShiftItem(data: JSONObject) {
     MileRiaApplication.instance.database?.moySkladDao()
         ?.insert(MoySklad.closeShiftItem(MoySklad.fromSKODate(data.getString("shiftCloseDate"))))
}
