/*
 * Rebuilds a print result from the one answer row that saveAnswer keeps, turning its stored JSON
 * back into objects inside an Intent. The action string picks which data class the stored payload
 * is parsed as.
 */
package com.mileria.kassa.services

import android.content.Intent
import android.os.Parcelable
import com.google.gson.Gson
import com.mileria.kassa.MileRiaApplication
import com.mileria.kassa.data.CloseCheckData
import com.mileria.kassa.data.TapeData
import com.mileria.kassa.data.XReport
import com.mileria.kassa.data.ZReport
import com.mileria.kassa.data.models.MoneyOrder
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.printer.PrintableDevice
import kotlin.jvm.internal.Ref

// Restores the last stored print answer into the result intent and flags that one was found
fun readLastAnswer(resultIntent: Intent, result: Ref.BooleanRef){
    // Returns early when the database, the DAO or a stored row is missing, so the intent stays
    // untouched and result keeps the caller's value.
    val answer = MileRiaApplication.instance.database?.printServiceAnswerDao()?.getLastAnswer() ?: return
    resultIntent.putExtra("action", answer.action)
    resultIntent.putExtra(
        "printer_result_value",
        Gson().fromJson(
            answer.result,
            PrintableDevice.PrinterResponse::class.java
        )
    )
    val data: Parcelable?
    when (answer.action) {
        "print_zreport" -> {
            data = Gson().fromJson(answer.data, ZReport::class.java)
        }
        "print_xreport" -> {
            data = Gson().fromJson(answer.data, XReport::class.java)
        }
        "print_money_order" -> {
            data = Gson().fromJson(answer.data, MoneyOrder::class.java)
        }
        "print_rollback" -> {
            data = Gson().fromJson(answer.data, Rollback::class.java)
        }
        "print_control_tape", "print_control_tape_pdf" -> {
            data = Gson().fromJson(answer.data, TapeData::class.java)
        }
        "print_check", "print_check_copy", "product_chek",
        "product_chek_copy",  "product_chek_pdf",
        "print_check_pdf" -> {
            data = Gson().fromJson(answer.data, CloseCheckData::class.java)
        }
        else -> {
            // Actions outside the listed ones still get a "data" extra, but it holds null.
            data = null
        }
    }
    resultIntent.putExtra("data",data)
    // Set only after every extra is written, so true means the intent is fully filled.
    result.element = true
}
