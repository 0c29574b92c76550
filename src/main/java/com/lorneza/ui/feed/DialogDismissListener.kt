package com.lorneza.ui.feed

import android.app.Dialog
import android.view.View

/**
 * View.OnClickListener that dismisses dialog when requested.
 */
internal class DialogDismissListener
/**
 * @param dialog dialog to dismiss
 */
(private val dialog: Dialog) : View.OnClickListener {

    // Any click dismisses the dialog; the clicked view is not used.
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
