/*
 * Runnable that dismisses its Snackbar when run, used for delayed dismissal.
 */
package com.lorneza.ui.askquestion

import android.support.design.widget.Snackbar

internal class DismissSnackbarRunnable(private val snackbar: Snackbar) : Runnable {
    override fun run() {
        snackbar.dismiss()
    }
}
