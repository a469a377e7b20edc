/*
 * Shows a list of GoodsCash entries that the user narrows with a text filter and picks from. The
 * host calls newInstance to store the handler, then setItems, before the dialog is built.
 * onCreateDialog copies the items into a GoodsCashAdapter, and each filter edit re-filters the
 * full list and hands the adapter a fresh copy. The filter switches between a read-only label and
 * a hidden editor: tapping the label opens the editor, and losing focus or pressing Done closes
 * it. Picking a row passes it to the handler and dismisses the dialog.
 */
package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mileria.kassa.R
import com.mileria.kassa.db.entity.GoodsCash
import com.mileria.kassa.ui.dialogs.base.InputDialogFragment

class GoodsCashDialog : InputDialogFragment() {

    /**
     * Only stores the list. The adapter reads it in onCreateDialog and on each filter change, so
     * call this before the dialog is shown.
     */
    fun setItems(list: List<GoodsCash>) {
        this.items = list
    }

    interface ClickHandler {
        fun onOkClickItem(item: GoodsCash)
    }

    companion object {
        private val emptyFilter get() = "Фильтр (не задан)"
        /**
         * Held in the companion, so every instance shares it and the latest newInstance call
         * decides who receives the picked item. It must be set before a row is tapped, or reading
         * it throws UninitializedPropertyAccessException.
         */
        private lateinit var clickHandler: ClickHandler
        fun newInstance(clickHandler: ClickHandler): GoodsCashDialog {
            this.clickHandler = clickHandler
            return GoodsCashDialog()
        }
    }

    private lateinit var adapter: GoodsCashAdapter
    private var items: List<GoodsCash> = listOf()

    /**
     * Passes a new ArrayList, so the adapter gets a copy rather than the items field or the filter
     * result itself.
     */
    private fun setItemsInAdapter(items: List<GoodsCash>) {
        val list = ArrayList<GoodsCash>()
        list.addAll(items)
        adapter.setItems(list)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_goods_cash, null)
        builder.setView(view)
        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        adapter = GoodsCashAdapter {
            clickHandler.onOkClickItem(it)
            dismiss()
        }
        setItemsInAdapter(items)
        view.findViewById<RecyclerView>(R.id.recycle).layoutManager = LinearLayoutManager(requireContext())
        view.findViewById<RecyclerView>(R.id.recycle).adapter = adapter
        val etFilter = view.findViewById<EditText>(R.id.filter_edit)
        etFilter.visibility = View.GONE
        val tvFilter = view.findViewById<TextView>(R.id.filter)
        tvFilter.text = emptyFilter
        // Losing focus commits the label the same way Done does, showing the typed text or the
        // placeholder when blank. The list itself was already filtered in afterTextChanged.
        etFilter.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                tvFilter.text = etFilter.text.toString().ifEmpty { emptyFilter }
                tvFilter.visibility = View.VISIBLE
                etFilter.visibility = View.GONE
            }
        }
        etFilter.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE, KeyEvent.KEYCODE_ENTER -> {
                    tvFilter.text = etFilter.text.toString().ifEmpty { emptyFilter }
                    tvFilter.visibility = View.VISIBLE
                    etFilter.visibility = View.GONE
                    keyboardHelper.close(requireActivity())
                }
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            false
        }
        etFilter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Filters from the full items list each time, so deleting characters widens the match
            // again, and empty text restores every item. Example: a price of 12.5 formats as
            // 12.50, with the separator following the default locale, so typing 2.5 matches it.
            override fun afterTextChanged(s: Editable?) {
                val value = s.toString()
                if (value.isEmpty()) setItemsInAdapter(items)
                else {
                    // Match by name or by price formatted with two decimals
                    setItemsInAdapter(
                        items.filter {
                            it.name.contains(value, ignoreCase = true) ||
                                    "%.2f".format(it.price).contains(value, ignoreCase = true)
                        }
                    )
                }
            }
        })
        view.findViewById<TextView>(R.id.filter).setOnClickListener {
            tvFilter.visibility = View.GONE
            etFilter.visibility = View.VISIBLE
            etFilter.requestFocus()
            keyboardHelper.open(requireContext())
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            keyboardHelper.close(requireActivity())
            dismiss()
        }
        // Back presses and outside taps do not close it, so it closes through a row pick or the
        // Cancel button.
        isCancelable = false
        return alertDialog
    }

}
