/*
 * Shows a non-cancelable login dialog that prefills the user name, collects a name and password,
 * and reports the result through a ClickHandler held in the companion object. newInstance must run
 * before the dialog is created, because it stores both the handler and the arguments that
 * onCreateDialog reads. Each call replaces the handler for every instance.
 */
package com.mileria.kassa.ui.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.mileria.kassa.R
import com.mileria.kassa.ui.dialogs.base.InputDialogFragment

class AuthDialog : InputDialogFragment() {

    companion object {
        private const val USER_NAME = "user_name"
        private const val TITLE = "title"

        /**
         * Shared by all instances and declared lateinit, so reading it before newInstance has set
         * it throws.
         */
        private lateinit var clickHandler: ClickHandler

        fun newInstance(clickHandler: ClickHandler, userName: String, title: String = ""): AuthDialog {
            Companion.clickHandler = clickHandler
            val dialog = AuthDialog()
            val args = Bundle()
            args.putString(USER_NAME, userName)
            args.putString(TITLE, title)
            dialog.arguments = args
            return dialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_auth, null)
        val userName = requireArguments().getString(USER_NAME) ?: ""
        view.findViewById<EditText>(R.id.edit_name).setText(userName)
        view.findViewById<TextView>(R.id.ok).setOnClickListener {
            clickHandler.onOkClick(
                view.findViewById<EditText>(R.id.edit_name).text.toString(),
                view.findViewById<EditText>(R.id.edit_password).text.toString())

            dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
            clickHandler.onCancelClick()
        }
        // The fallback text applies only when no TITLE argument exists; newInstance always stores
        // one, with an empty string by default.
        view.findViewById<TextView>(R.id.title).text = requireArguments().getString(TITLE) ?: "Введите имя пользователя и пароль"
        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back press and outside taps cannot close it, so only OK and Cancel end the dialog.
        setCancelable(false)
        // Posted so that focus and the keyboard are requested after the view is laid out. An empty
        // prefilled name focuses the name field; otherwise the password field gets focus.
        view.post {
            if (userName.isEmpty()) view.findViewById<EditText>(R.id.edit_name).requestFocus()
            else view.findViewById<EditText>(R.id.edit_password).requestFocus()
            keyboardHelper.open(requireContext())
        }
        return dialog
    }

    interface ClickHandler {
        fun onOkClick(userName: String, password: String) {}
        fun onCancelClick() {}
    }
}
