/*
 * Adds Fragment helpers for toasts, a yes/no confirmation dialog and a loading indicator. The
 * confirmation dialog lives in one file-level variable, so dismissConfirmationDialog only works
 * after showConfirmationDialog. A second dialog overwrites the reference to the first. Loading is
 * shown and hidden through the single ProgressDialogUtils instance.
 */
@file:JvmName("DialogExtensionsKt")
package com.lorneza.util

import android.app.Dialog
import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.lorneza.R
import com.lorneza.util2.ProgressDialogUtils

/**
 * Holds the most recent confirmation dialog, shared by every fragment that uses these helpers.
 */
private var dialog:  Dialog?= null
fun  Fragment.showNoInternetMessage() {
    showToast(messageId = R.string.no_internet_available)
}

fun Fragment.showToast(messageId: Int) {
    // An answer that arrives after the fragment left its screen has no context to show in.
    context?.let { Toast.makeText(it, messageId, Toast.LENGTH_SHORT).show() }
}
/**
 * A button is hidden when its label is empty. The dialog cannot be cancelled, so it stays open
 * until the callback or dismissConfirmationDialog closes it.
 */
fun Fragment.showConfirmationDialog(context: Context, message: String, positiveButtonName: String,
                             negativeButtonName: String, actionListener: DialogCallback) {
    dialog = Dialog(context)
    dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
    dialog!!.setCancelable(false)
    dialog!!.setContentView(R.layout.conformation_dialog)
    (dialog!!.findViewById<View>(R.id.tvNoData) as TextView).text = message
    val tvNo = dialog!!.findViewById<View>(R.id.tvNo) as TextView
    if (negativeButtonName.isEmpty()) {
        tvNo.visibility = View.GONE
    }
    tvNo.text = negativeButtonName
    val tvYes = dialog!!.findViewById<View>(R.id.tvYes) as TextView
    if (positiveButtonName.isEmpty()) {
        tvYes.visibility = View.GONE
    }
    tvYes.text = positiveButtonName
    tvYes.setOnClickListener { actionListener.onPositiveClick() }
    tvNo.setOnClickListener { actionListener.onNegativeClick() }
    // Copies the window's current attributes first, so only the width (full width) and height
    // (wrap content) change.
    val layoutParams = WindowManager.LayoutParams()
    layoutParams.copyFrom(dialog!!.window!!.attributes)
    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
    layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
    dialog!!.window!!.attributes = layoutParams
    dialog!!.show()
}
fun Fragment.showToast(msg: String) {
    context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
}

fun Fragment.showLoading() {
    showLoadingDialog(message = "Loading...")
}

fun Fragment.showLoadingDialog(message: String) {
    // context!! throws once the fragment is detached, whereas the toast helpers skip silently in
    // that case.
    ProgressDialogUtils.getInstance().create(context!!).setMessage(message).setCancelable(false).show()
}

fun Fragment.hideLoading() {
    ProgressDialogUtils.getInstance().dismiss()
}

fun Fragment.dismissConfirmationDialog() {
    // Throws if no confirmation dialog has been shown yet.
    dialog!!.dismiss()
}
