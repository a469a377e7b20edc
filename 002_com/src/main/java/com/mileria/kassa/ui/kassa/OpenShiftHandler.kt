/*
 * Reacts to the SkoManager reply for an opened shift. A reply with a shift number gets a fresh
 * random shift id in settings and an open-shift record saved to the local database on the IO
 * dispatcher. MoySklad.sendDocument is called after that.
 */
package com.mileria.kassa.ui.kassa

import android.widget.Toast
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.domain.MoySklad
import com.mileria.kassa.domain.SkoManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class OpenShiftHandler(
    private val fragment: KassaFragment
) : SkoManager.Handler {
    /**
     * The error text is ignored, and the user sees the same toast as for a missing number.
     */
    override suspend fun onError(error: String) {
        Toast.makeText(fragment.context,
            "Не удалось зарегистрировать открытие смены - не удалось получить данные об открытой смене",
            Toast.LENGTH_LONG
        ).show()
    }
    override suspend fun onOk(data: JSONObject) {
        val number: String = data.optString("number", "")
        // A missing or empty number returns before any id or record is written.
        if (number.isEmpty()) {
            Toast.makeText(fragment.context,
                "Не удалось зарегистрировать открытие смены - не удалось получить данные об открытой смене",
                Toast.LENGTH_LONG
            ).show()
            return
        }
        fragment.settingsKeeper.moySkladShiftId = UUID.randomUUID().toString()
        withContext(Dispatchers.IO) {
            MileRiaApplication.instance.database?.moySkladDao()?.insert(
                MoySklad.openShiftItem(
                    number,
                    MoySklad.fromSKODate(data.getString("shiftOpenDate"))
                )
            )
        }
        MoySklad.sendDocument(fragment.requireContext())
    }
}
