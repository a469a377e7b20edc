/*
 * Shows one or two QR codes rendered with QRGen from strings passed to newInstance, and reports OK
 * or Cancel to a ClickHandler held in shared companion state. The strings travel in the fragment
 * arguments, and the second code and its title are hidden when its string is empty.
 */
package com.mileria.kassa.ui.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.mileria.kassa.R

import net.glxn.qrgen.android.QRCode

class QRCodeDialog: DialogFragment() {

    interface ClickHandler {
        fun onOkClick() {}
        fun onCancelClick() {}
    }

    companion object {
        private const val QRCODE = "qrCode"
        private const val QRCODE_EPOS = "qrCodeEPOS"
        /**
         * Shared by all instances and set only in newInstance, so newInstance must be called
         * before any button is clicked.
         */
        private lateinit var clickHandler: ClickHandler

        fun newInstance(clickHandler:ClickHandler, qrCode: String, qrCodeEPOS: String): QRCodeDialog {
            Companion.clickHandler = clickHandler
            val dialog = QRCodeDialog()

            val bundle = Bundle()
            bundle.putString(QRCODE, qrCode)
            bundle.putString(QRCODE_EPOS, qrCodeEPOS)
            dialog.arguments = bundle

            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_qrcode, null)

        dialogView.findViewById<TextView>(R.id.ok).setOnClickListener {
            clickHandler.onOkClick()
            dismiss()
        }

        dialogView.findViewById<TextView>(R.id.cancel).setOnClickListener {
            clickHandler.onCancelClick()
            dismiss()
        }

        // A missing argument becomes an empty string before it is encoded.
        val data = arguments?.getString(QRCODE) ?: ""
        dialogView.findViewById<ImageView>(R.id.qr_code).setImageBitmap(QRCode.from(data).bitmap())
        val epos = arguments?.getString(QRCODE_EPOS) ?: ""

        // An empty EPOS string hides both the second image and its title instead of encoding it.
        if (epos.isEmpty()) {
            dialogView.findViewById<ImageView>(R.id.qr_code_epos).visibility = View.GONE
            dialogView.findViewById<TextView>(R.id.title_epos).visibility = View.GONE
        } else {
            dialogView.findViewById<ImageView>(R.id.qr_code_epos).setImageBitmap(QRCode.from(epos).bitmap())
        }

        builder.setView(dialogView)
        val dialog = builder.create()
        // Cancelling is turned off on the dialog and on the fragment, so back presses and outside
        // taps leave it open.
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isCancelable = false

        return dialog
    }
}
