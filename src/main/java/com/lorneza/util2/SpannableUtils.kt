/*
 * Colors the first occurrence of a word in a TextView's text with the accent color and makes it
 * bold, through a shared instance created on first request.
 */
package com.lorneza.util2

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView
import com.lorneza.R

class SpannableUtils {

    /**
     * This method highlights the selected word in the text
     */
    fun highlightText(textView: TextView, word: String) {
        // Converting to a String drops any spans already on the text, so earlier highlights are
        // lost.
        val originalText = textView.text.toString()
        if (TextUtils.isEmpty(word)) {
            return
        }
        val spannableString = SpannableString(originalText)
        // Only the first match is styled, and matching is case-sensitive. For the text "banana"
        // and the word "an", indexOf gives 1 and the span covers 1 to 3.
        val startIndex = originalText.indexOf(word)
        // A string that does not occur leaves the text unchanged too.
        if (startIndex == -1) {
            return
        }
        val endIndex = startIndex + word.length
        // EXCLUSIVE_EXCLUSIVE keeps text that is later inserted at either edge from taking on the
        // style.
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(textView.context, R.color.colorAccent)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = spannableString
    }

    companion object {
        private var instance: SpannableUtils? = null

        /**
         * To get SpannableUtils instance
         */
        fun getInstance(): SpannableUtils {
            if (instance == null) {
                instance = SpannableUtils()
            }
            return instance as SpannableUtils
        }
    }
}
