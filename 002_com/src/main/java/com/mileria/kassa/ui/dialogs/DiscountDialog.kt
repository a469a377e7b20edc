package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.calletro.segmentedbutton.SegmentedButton
import com.mileria.kassa.R
import com.mileria.kassa.data.Discount
import com.mileria.kassa.data.DiscountType
import com.mileria.kassa.extensions.toDoubleIgnoreComa
import com.mileria.kassa.ui.dialogs.base.InputDialogFragment
import com.mileria.kassa.ui.dialogs.utils.InputFilterMinMax

/**
 * Discount entry for a line or for the whole bill: the amount in roubles or in percent (segment
 * position = discount type), and for a line the "minimal price" flag. A percent is handed back as
 * a fraction, so 15 % becomes 0.15.
 */
class DiscountDialog : InputDialogFragment() {

    /**
     * Both callbacks default to no-ops, so a handler overrides only the ones it needs.
     */
    interface ClickHandler {
        fun onOkClick(discount: Discount, isMinPrice: Boolean) {}
        fun onCancelClick() {}
    }

    companion object {
        private const val TITLE = "title"
        private const val IS_FOR_ITEM = "is_for_item"
        private const val SUM = "sum"
        private const val MIN_PRICE = "min_price"
        private const val DISCOUNT = "discount"

        /**
         * Held in the companion like the other dialogs' handlers, so the latest newInstance call
         * serves every instance.
         */
        private lateinit var clickHandler: ClickHandler

        /**
         * sum is the amount the discount applies to and caps a discount in roubles.
         */
        fun newInstance(title: String, isForItem: Boolean, clickHandler: ClickHandler, sum: Double,
                        minPrice: Boolean, discount: Discount): DiscountDialog {
            Companion.clickHandler = clickHandler
            val dialog = DiscountDialog()
            val args = Bundle()
            args.putString(TITLE, title)
            args.putBoolean(IS_FOR_ITEM, isForItem)
            args.putDouble(SUM, sum)
            args.putBoolean(MIN_PRICE, minPrice)
            args.putParcelable(DISCOUNT, discount)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_discount, null)

        val sum = requireArguments().getDouble(SUM)
        // Without a discount argument the dialog starts at 0 in roubles.
        val discount = requireArguments().getParcelable<Discount>(DISCOUNT) ?: Discount(0.0, DiscountType.TYPE_MONEY)
        val editDiscount = view.findViewById<EditText>(R.id.edit_discount)
        val minPrice = view.findViewById<CheckBox>(R.id.min_price)
        val discountType = view.findViewById<SegmentedButton>(R.id.discount_type)

        view.findViewById<TextView>(R.id.title).text = requireArguments().getString(TITLE) ?: ""

        // Money is capped by the sum, a percent by 100.
        fun setLimit(type: Int) {
            editDiscount.filters = arrayOf(
                InputFilterMinMax(0.0, if (type == DiscountType.TYPE_MONEY) sum else 100.0)
            )
        }

        discountType.setItems(DiscountTypeItems)
        // Segment position and discount type share one numbering, so DiscountTypeItems must follow
        // the order of the DiscountType values.
        discountType.selectedPosition = discount.type
        // Clearing first keeps a value typed in one unit from being read as the other, e.g. 50
        // roubles as 50 %.
        discountType.onSelectedChanged = { type ->
            editDiscount.setText("")
            setLimit(type)
        }
        // Set before the text below, since setText also passes through the filters.
        setLimit(discount.type)
        // A stored fraction is shown as a percent, so 0.15 reads "15.00"; the format uses the
        // default locale's decimal separator.
        editDiscount.setText(
            String.format("%.2f", if (discount.type == DiscountType.TYPE_MONEY) discount.discount else discount.discount * 100)
        )

        // The minimal-price flag exists only for a line.
        minPrice.visibility = if (requireArguments().getBoolean(IS_FOR_ITEM)) View.VISIBLE else View.GONE
        minPrice.isChecked = requireArguments().getBoolean(MIN_PRICE)

        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            val text = editDiscount.text.toString()
            // An empty field counts as no discount.
            val value = if (text.isNotEmpty()) text.toDoubleIgnoreComa() else 0.0
            val type = discountType.selectedPosition
            clickHandler.onOkClick(
                Discount(if (type == DiscountType.TYPE_MONEY) value else value / 100, type),
                minPrice.isChecked
            )
            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
            dismiss()
        }

        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Only OK or Cancel close the dialog, so the handler always gets one callback.
        isCancelable = false
        // Posted so it runs once the view is attached; the field takes focus first because the
        // keyboard opens only for the dialog's focused view.
        view.post {
            editDiscount.selectAll()
            editDiscount.requestFocus()
            keyboardHelper.open(requireContext())
        }
        return dialog
    }
}
