/*
 * Shows a loading dialog whose label text can be changed after it appears. The label is looked up
 * only in onCreateDialog, so setMessage has no effect until the dialog has been created.
 */
package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mileria.kassa.R

class TitanLoadingDialog : DialogFragment() {

    /**
     * This stays null until onCreateDialog inflates the layout.
     */
    var msg: TextView? = null

    companion object {
        fun newInstance() : TitanLoadingDialog {
            return TitanLoadingDialog()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context!!)

        val inflater = activity!!.layoutInflater
        val view = inflater.inflate(R.layout.dialog_loading, null)
        msg = view.findViewById(R.id.label)

        builder.setView(view)
        val dialog = builder.create()
        // A transparent window leaves only the layout's own background visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    fun setMessage(message: String) {
        // The safe call means the text is silently dropped if the view is not yet there.
        msg?.text = message
    }

}
