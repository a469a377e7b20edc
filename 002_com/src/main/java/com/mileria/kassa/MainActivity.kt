/*
 * Hosts each screen of the app as a fragment inside R.id.container, starting with the PIN screen
 * when the activity is created, and lets fragments navigate by calling its open methods. Each open
 * method builds a fragment through newInstance and passes it to moveTo, which swaps the container
 * contents synchronously with commitNow. The activity is also a CoroutineScope on the main
 * dispatcher, bound to a Job that onCreate creates, so coroutineContext can only be read after
 * onCreate has run.
 */
package com.mileria.kassa

import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.mileria.kassa.data.moysklad.CustomerOrder
import com.mileria.kassa.domain.KassaOrdersKeeper
import com.mileria.kassa.ui.base.BaseFragment
import com.mileria.kassa.ui.close_bill.CloseBillFragment
import com.mileria.kassa.ui.customer_order.CustomerOrderFragment
import com.mileria.kassa.ui.kassa.KassaFragment
import com.mileria.kassa.ui.main.MainFragment
import com.mileria.kassa.ui.operation.OperationFragment
import com.mileria.kassa.ui.pin.PinCodeFragment
import com.mileria.kassa.ui.reports.ReportsFragment
import com.mileria.kassa.ui.sale.SaleFragment
import com.mileria.kassa.ui.settings.SettingsFragment
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class MainActivity : AppCompatActivity(), CoroutineScope {

    companion object {
        @JvmField
        var CONNECT_STATUS = "connect.status"
    }

    private lateinit var mJob: Job

    /**
     * Reading this before onCreate assigns mJob throws UninitializedPropertyAccessException.
     */
    override val coroutineContext: CoroutineContext
        get() = mJob + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView adds content, so this order is
        // required.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.main_activity)

        // A new Job is created on every onCreate, so coroutines started from an earlier instance
        // are not tied to it.
        mJob = Job()

        MileRiaApplication.isChangePinMode = false // Если создание экрана происходит, то убираем режим смены пин-кода

        openPinCode()
    }

    fun openPinCode() {
        // Unlike moveTo, this commit is not wrapped in a try, so an IllegalStateException reaches
        // the caller.
        supportFragmentManager.beginTransaction().replace(R.id.container, PinCodeFragment.newInstance()).commitNow()
    }

    fun openMainScreen() {
        moveTo(MainFragment.newInstance())
    }

    fun openSettingsScreen() {
        moveTo(SettingsFragment.newInstance())
    }

    fun openReportsScreen(fromFragmentId: String) {
        moveTo(ReportsFragment.newInstance(fromFragmentId))
    }

    fun openAddScreen() {
        moveTo(SaleFragment.newInstance())
    }

    fun openEditScreen(position: Int) {
        // position must address an existing entry of the current order's kassaOrders, and it is
        // passed on together with that entry.
        val kassaOrder = KassaOrdersKeeper.currentOrder.kassaOrders[position]
        moveTo(SaleFragment.newInstance(kassaOrder, position))
    }

    fun openOperationsScreen() {
        moveTo(OperationFragment.newInstance())
    }

    fun openKassaScreen() {
        moveTo(KassaFragment.newInstance())
    }

    fun openCloseBillScreen() {
        moveTo(CloseBillFragment.newInstance())
    }
    fun openCustomerOrder(customerOrder: CustomerOrder) {
        moveTo(CustomerOrderFragment.newInstance(customerOrder))
    }

    private fun moveTo(fragment: BaseFragment) {
        try {
            // replace removes the current screen and no back stack entry is added, so Back does
            // not return to the previous screen.
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        } catch (e: IllegalStateException) {
            // Transaction is skipped when it can no longer be committed
        }
    }
}
