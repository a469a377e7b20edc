/*
 * Reprints a stored unprinted document. It loads the document on the IO dispatcher, parses its
 * JSON into the model that matches its action, and starts PrintService with that model and the
 * action. If nothing is stored, the action is unknown or the JSON fails to parse, it closes the
 * loading dialog and shows the same toast. When the service is started, this function does not
 * close the dialog.
 */
package com.mileria.kassa.ui.operation

import android.content.Intent
import android.os.Parcelable
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.mileria.kassa.data.CloseCheckData
import com.mileria.kassa.data.models.MoneyOrder
import com.mileria.kassa.data.models.Rollback
import com.mileria.kassa.db.entity.UnprintedDocument
import com.mileria.kassa.services.PrintService

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun OperationFragment.printUnprintedDocument() {
    // Ref.ObjectRef lets the IO block write the result and the code after it read the result.
    val doc = Ref.ObjectRef<UnprintedDocument?>()

    withContext(Dispatchers.IO) {
        doc.element = loadUnprintedDocument()
    }

    if (doc.element == null) {
        hideLoadingDialog()
        Toast.makeText(context, "Нет нераспечатанных документов!", Toast.LENGTH_LONG)
                .show()
        return
    }

    val printIntent = Intent(context, PrintService::class.java)

    // This stays false unless a branch matches the action and its JSON parses, and it decides
    // whether the service is started.
    var parsed = false
    when(doc.element?.action) {
        "print_check", "product_chek_copy", "product_chek", "print_check_copy" -> {
            try {
                val data = Gson().fromJson(doc.element!!.document, CloseCheckData::class.java)
                // The cast selects the Parcelable overload of putExtra.
                printIntent.putExtra("data", data as Parcelable?)
                parsed = true
            } catch (e: JsonSyntaxException) {}
        }
        "print_money_order" -> {
            try {
                val data = Gson().fromJson(doc.element!!.document, MoneyOrder::class.java)
                printIntent.putExtra("data", data as Parcelable?)
                parsed = true
            } catch (e: JsonSyntaxException) {}
        }
        "print_rollback" -> {
            try {
                val data = Gson().fromJson(doc.element!!.document, Rollback::class.java)
                printIntent.putExtra("data", data as Parcelable?)
                parsed = true
            } catch (e: JsonSyntaxException) {}
        }
    }

    if (!parsed) {
        hideLoadingDialog()
        Toast.makeText(context, "Нет нераспечатанных документов!", Toast.LENGTH_LONG).show()
        return
    }

    printIntent.putExtra("action", doc.element?.action)
    context?.startService(printIntent)
}
