/*
 * Lets the user pick a date period, send it to a report endpoint through SkoManager.anyQuery and
 * show the reply in a dialog. Every report button follows the same path: set the shared uiLocked
 * flag, open PeriodDialog, and on OK launch a coroutine that shows a loading dialog and posts a
 * PeriodQuery JSON body. Gson then parses the reply into ReportProceeds or ReportJournal for
 * display. Cancelling the period dialog clears uiLocked, and the back button sets it and navigates
 * away.
 */
package com.mileria.kassa.ui.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.mileria.kassa.MainActivity
import com.mileria.kassa.R
import com.mileria.kassa.data.ecrs.PeriodQuery
import com.mileria.kassa.data.ecrs.ReportJournal
import com.mileria.kassa.data.ecrs.ReportProceeds
import com.mileria.kassa.domain.SkoInfoKeeper
import com.mileria.kassa.domain.SkoManager
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.custom.TitanImageTextButton
import com.mileria.kassa.ui.dialogs.PeriodDialog
import com.mileria.kassa.ui.dialogs.QuestionDialog
import com.mileria.kassa.ui.dialogs.ReportJournalDialog
import com.mileria.kassa.ui.kassa.KassaFragment
import kotlinx.coroutines.launch
import org.json.JSONObject

class ReportsFragment : BaseFragment() {

    companion object {
        /**
         * The caller's identifier goes into the fragment arguments rather than a field, so the
         * framework restores it along with the fragment; onViewCreated reads it back.
         */
        fun newInstance(fromFragmentId: String): ReportsFragment {
            val fragment = ReportsFragment()
            val args = Bundle()
            args.putString("fromFragmentId", fromFragmentId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Empty until onViewCreated reads the arguments; a missing argument also leaves it empty,
     * which sends back navigation to the main screen.
     */
    private var fromFragmentId = ""
    private lateinit var viewModel: ReportsViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.reports_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(ReportsViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fromFragmentId = arguments?.getString("fromFragmentId") ?: ""

        // Return to the screen this one was opened from
        requireView().findViewById<ImageView>(R.id.btn_back).setOnClickListener {
            // The uiLocked check stops a second tap from acting while a navigation or period
            // dialog is already in progress.
            if (!uiLocked) {
                uiLocked = true
                // Example: newInstance(KassaFragment::class.simpleName) makes back open the kassa
                // screen; any other value, including an empty string, opens the main screen.
                if (fromFragmentId == KassaFragment::class.simpleName)
                    (activity as MainActivity).openKassaScreen()
                else
                    (activity as MainActivity).openMainScreen()
            }
        }

        requireView().findViewById<TitanImageTextButton>(R.id.btn_checks).setOnClickListener {
            getJournal("checks_journal", "Кассовые чеки")
        }

        requireView().findViewById<TitanImageTextButton>(R.id.btn_orders).setOnClickListener {
            getJournal("orders_journal", "Кассовые ордера")
        }

        requireView().findViewById<TitanImageTextButton>(R.id.btn_shifts).setOnClickListener {
            getJournal("shifts_journal", "Кассовые смены")
        }

        requireView().findViewById<TitanImageTextButton>(R.id.btn_seeds).setOnClickListener {
            if (!uiLocked) {
                uiLocked = true
                // Follows the same flow as getJournal, but with the fixed proceeds endpoint, and
                // the result goes to showSeeds.
                PeriodDialog.newInstance(object : PeriodDialog.ClickHandler {
                    override fun onCancelClick() {
                        uiLocked = false
                    }

                    override fun onOkClick(startDate: String, endDate: String, endOfPeriod: String) {
                        launch {
                            showLoadingDialog()
                            // The query carries endOfPeriod as its end bound, while endDate is
                            // kept only for the dialog title.
                            SkoManager.anyQuery("/api/report/proceeds", Gson().toJson(
                                PeriodQuery(startDate, endOfPeriod, SkoInfoKeeper.deviceSerialNumber)
                            ), object : SkoManager.Handler {
                                override suspend fun onOk(data: JSONObject) {
                                    hideLoadingDialog()
                                    showSeeds(data.toString(), startDate, endDate)
                                }

                                override suspend fun onError(error: String) {
                                    hideLoadingDialog()
                                    Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                                }
                            })
                        }
                    }
                }).show(childFragmentManager, "PeriodDialog")
            }
        }
    }

    /**
     * A blank total_sum is shown as zero: "" becomes the heading text, two line breaks, then "0.00
     * р.".
     */
    private fun showSeeds(data: String, startDate: String, endDate: String) {
        val res = Gson().fromJson(data, ReportProceeds::class.java)
        var sum = res.total_sum
        if (sum.isEmpty()) sum = "0.00"
        sum = "с учетом возвратов и аннулирований:\n\n$sum р."
        QuestionDialog.newInstance(
            object : QuestionDialog.ClickHandler {},
            "Реализация за период\nс $startDate по $endDate", sum, "OK", "", true
        ).show(childFragmentManager, "report_proceeds")
    }

    private fun showJournal(data: String, title: String, startDate: String, endDate: String) {
        val res = Gson().fromJson(data, ReportJournal::class.java)
        // An empty document list shows a toast instead of an empty journal dialog.
        if (res.cash_documents.isEmpty()) {
            Toast.makeText(context, "Нет документов за указанный период.", Toast.LENGTH_LONG).show()
            return
        }

        // Unlike showSeeds, total_sum is passed through as it is, with no default for a blank
        // value.
        ReportJournalDialog.newInstance("$title за период\nс $startDate по $endDate", res.total_sum).apply {
            setItems(res.cash_documents)
        }.show(childFragmentManager, "ReportJournalDialog")
    }

    /**
     * endPoint is appended to "/api/report/", so "checks_journal" queries
     * "/api/report/checks_journal"; title becomes the first line of the dialog heading.
     */
    private fun getJournal(endPoint: String, title: String) {
        if (!uiLocked) {
            uiLocked = true
            PeriodDialog.newInstance(object : PeriodDialog.ClickHandler {
                // Cancelling releases the lock so the report and back buttons respond again.
                override fun onCancelClick() {
                    uiLocked = false
                }

                override fun onOkClick(startDate: String, endDate: String, endOfPeriod: String) {
                    // The request runs inside a coroutine, so showLoadingDialog appears before the
                    // query starts and the handler callbacks can suspend.
                    launch {
                        showLoadingDialog()
                        SkoManager.anyQuery("/api/report/$endPoint", Gson().toJson(
                            PeriodQuery(startDate, endOfPeriod, SkoInfoKeeper.deviceSerialNumber)
                        ), object : SkoManager.Handler {
                            override suspend fun onOk(data: JSONObject) {
                                // Both onOk and onError hide the loading dialog before showing a
                                // result or an error toast.
                                hideLoadingDialog()
                                showJournal(data.toString(), title, startDate, endDate)
                            }

                            override suspend fun onError(error: String) {
                                hideLoadingDialog()
                                Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                            }
                        })
                    }
                }
            }).show(childFragmentManager, "PeriodDialog")
        }
    }
}
