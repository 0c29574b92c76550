/*
 * Click listener whose only action is dismissing the dialog it was built with.
 */
package com.lorneza.ui.askquestion

import android.app.Dialog
import android.view.View

internal class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
