/*
 * Keeps one shared instance, created on first request, whose only helper hides the soft keyboard
 * for an activity.
 */
package com.lorneza.util2

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

class GeneralUtils {

    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus
        // With no focused view there is no window token to pass, so the call does nothing.
        if (view != null) {
            val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    companion object {
        private var instance: GeneralUtils? = null

        fun getInstance(): GeneralUtils {
            if (instance == null) {
                instance = GeneralUtils()
            }
            return instance as GeneralUtils
        }
    }
}
