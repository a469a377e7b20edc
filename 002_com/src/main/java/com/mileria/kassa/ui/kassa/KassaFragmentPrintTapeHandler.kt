/*
 * Handles the X-report reply needed to output the control tape. On error it shows the message and
 * hides the loading dialog. On success it parses the reply with Gson into an XReport. It then
 * packs the report and the journal as TapeData into a PrintService intent and asks the user how to
 * output it.
 */
package com.mileria.kassa.ui.kassa

import android.content.Intent
import com.google.gson.Gson
import com.mileria.kassa.data.TapeData
import com.mileria.kassa.data.XReport
import com.mileria.kassa.db.entity.JournalItem
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.services.PrintService
import com.mileria.kassa.ui.dialogs.QuestionDialog
import org.json.JSONObject

internal class KassaFragmentPrintTapeHandler(
    private val fragment: KassaFragment,
    private val journal: List<JournalItem>,
) : SkoManager.Handler
{
    override suspend fun onError(error: String)
    {
        fragment.showSkoMessage(error)
        fragment.hideLoadingDialog()
    }

    override suspend fun onOk(data: JSONObject)
    {
        val xReport = Gson().fromJson(data.toString(), XReport::class.java)
        val i = Intent(fragment.context, PrintService::class.java)
        i.putExtra("data", TapeData(ArrayList(journal), xReport))
        // Both buttons start the same intent and differ only in the action extra.
        QuestionDialog.newInstance(object : QuestionDialog.ClickHandler
        {
            override fun onOkClick()
            {
                i.putExtra("action", "print_control_tape")
                fragment.context?.startService(i)
            }

            // The cancel button is labelled as the screen option, so this path requests the PDF
            // form of the tape instead of printing.
            override fun onCancelClick()
            {
                i.putExtra("action", "print_control_tape_pdf")
                fragment.context?.startService(i)
            }
        }, "Менеджер печати", "Способ вывода контрольной ленты", "На принтер", "На экран", false)
            .show(fragment.childFragmentManager, "question_dialog")
    }
}
