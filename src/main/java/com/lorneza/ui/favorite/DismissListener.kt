/*
 * Click listener that dismisses the dialog passed in, whichever view was clicked.
 */
package com.lorneza.ui.favorite

import android.app.Dialog
import android.view.View

class DismissListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
