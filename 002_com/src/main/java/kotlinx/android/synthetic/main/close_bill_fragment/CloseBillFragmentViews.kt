/*
 * Gives every Fragment typed properties for the views of the close-bill layout, each doing a fresh
 * findViewById on requireView() at every read. Reading one before the fragment's view is created,
 * or after it is destroyed, throws IllegalStateException from requireView. Nothing is cached, so
 * each read repeats the lookup, and a view held across a view recreation is the old one.
 */
package kotlinx.android.synthetic.main.close_bill_fragment

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.mileria.kassa.R

/*
 * The views of layout close_bill_fragment that CloseBillFragment reaches by their ids through
 * `import kotlinx.android.synthetic.main.close_bill_fragment.*`. Each property looks its view up
 * in the fragment's view by its R.id, so it can be read only while that view exists.
 */

val Fragment.back: View get() = requireView().findViewById(R.id.back)
val Fragment.total: TextView get() = requireView().findViewById(R.id.total)
val Fragment.label_online: TextView get() = requireView().findViewById(R.id.label_online)
val Fragment.online: TextView get() = requireView().findViewById(R.id.online)
val Fragment.label_card: TextView get() = requireView().findViewById(R.id.label_card)
val Fragment.card: EditText get() = requireView().findViewById(R.id.card)
val Fragment.image_edit_card: ImageView get() = requireView().findViewById(R.id.image_edit_card)
val Fragment.button_pay_card: TextView get() = requireView().findViewById(R.id.button_pay_card)
/**
 * Typed as plain View, so only View members are reachable through button_pay_cashew.
 */
val Fragment.button_pay_cashew: View get() = requireView().findViewById(R.id.button_pay_cashew)
val Fragment.label_other: TextView get() = requireView().findViewById(R.id.label_other)
val Fragment.otherSum: EditText get() = requireView().findViewById(R.id.otherSum)
val Fragment.image_edit_other: ImageView get() = requireView().findViewById(R.id.image_edit_other)
val Fragment.label_cash: TextView get() = requireView().findViewById(R.id.label_cash)
val Fragment.cash: EditText get() = requireView().findViewById(R.id.cash)
val Fragment.image_edit_cash: ImageView get() = requireView().findViewById(R.id.image_edit_cash)
/**
 * sdacha_label and sdacha are TextViews, so they take no typed input, unlike card, otherSum and
 * cash.
 */
val Fragment.sdacha_label: TextView get() = requireView().findViewById(R.id.sdacha_label)
val Fragment.sdacha: TextView get() = requireView().findViewById(R.id.sdacha)
val Fragment.check_email: CheckBox get() = requireView().findViewById(R.id.check_email)
val Fragment.check_copy: CheckBox get() = requireView().findViewById(R.id.check_copy)
/**
 * The close() job in BillJobs taps this id to close the bill, then waits for the print and the
 * main screen.
 */
val Fragment.close: TextView get() = requireView().findViewById(R.id.close)
