package com.mileria.kassa.services

import android.content.Intent
import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.db.entity.PrintServiceAnswer
import com.mileria.kassa.printer.PrintableDevice
import kotlin.jvm.internal.Ref

// Replaces the stored print answer with the current one; null when no database is available
fun saveAnswer(action: String, resultIntent: Intent, json: Ref.ObjectRef<String>): Unit? {
    // Clearing first keeps at most one stored answer, the one readLastAnswer returns.
    MileRiaApplication.instance.database?.printServiceAnswerDao()?.clear()
    // If the database disappears between clear and insert, this returns null and nothing is
    // stored.
    return MileRiaApplication.instance.database?.printServiceAnswerDao()?.insert(
        PrintServiceAnswer(
            action,
            Gson().toJson(resultIntent.getParcelableExtra<PrintableDevice.PrinterResponse>("printer_result_value")),
            json.element
        )
    )
}
