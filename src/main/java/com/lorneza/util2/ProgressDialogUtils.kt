/*
 * Builds and toggles one ProgressDialog through a fluent shared instance. create() must come
 * first, because setMessage, setCancelable, show and dismiss do nothing while no dialog exists.
 * Each create call replaces the held dialog, so later calls act only on the newest one.
 */
package com.lorneza.util2

import android.app.ProgressDialog
import android.content.Context

class ProgressDialogUtils {

    private var progressDialog: ProgressDialog? = null


    fun create(context: Context): ProgressDialogUtils {
        progressDialog = ProgressDialog(context)
        return this
    }


    fun setMessage(message: String): ProgressDialogUtils {
        if (progressDialog != null) {
            progressDialog!!.setMessage(message)
        }
        return this
    }


    fun setCancelable(cancelable: Boolean): ProgressDialogUtils {
        if (progressDialog != null) {
            progressDialog!!.setCancelable(cancelable)
        }
        return this
    }


    fun show() {
        if (progressDialog == null) {
            return
        }
        // Checking isShowing means a repeated show call does not show the dialog again, and
        // dismiss likewise ignores a dialog that is already hidden.
        if (!progressDialog!!.isShowing()) {
            progressDialog!!.show()
        }
    }


    fun dismiss() {
        if (progressDialog == null) {
            return
        }
        if (progressDialog!!.isShowing()) {
            progressDialog!!.dismiss()
        }
    }

    companion object {
        private var instance: ProgressDialogUtils? = null

        /**
         * To get ProgressDialog Utils instance
         */
        fun getInstance(): ProgressDialogUtils {
            if (instance == null) {
                instance = ProgressDialogUtils()
            }
            return instance as ProgressDialogUtils
        }
    }
}
