/*
 * Turns server timestamp strings (a date and a time joined by one space) into epoch milliseconds.
 * The object is created on the first getInstance call and reused after that. parseToMillis builds
 * a new SimpleDateFormat from the companion's server pattern on every call, so calls share no
 * formatter state.
 */
package com.e.util

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class DateTimeUtil {

    companion object {
        private var instance: DateTimeUtil? = null
        private val FILE_NAME_FORMAT: String = "ddMMyyyy_HHmmss"
        private val DATE_FORMAT: String = "yyyy-MM-dd"
        private val TIME_FORMAT: String = "HH:mm:ss"
        private var SERVER_DATE_TIME_FORMAT: String = "$DATE_FORMAT $TIME_FORMAT"
        private val DATE_SLASH_FORMAT: String = "dd/MM/yyyy"
        private val TIME_12H_FORMAT: String = "hh:mm a"
        private val LONG_DATE_FORMAT: String = "dd MMMM yyyy | $TIME_12H_FORMAT"
        private val DAY_FORMAT: String = "dd"
        private val MONTH_FORMAT: String = "MMM"
        private val DASH: String = "-"
        private val COLON: String = ":"
        private val DATE_DASH_FORMAT: String = "dd-MM-yyyy"
        private val TIME_24H_FORMAT: String = "HH:mm"
        private val timeZone = TimeZone.getDefault()

        fun getInstance(): DateTimeUtil {
            if (instance == null)
                instance = DateTimeUtil()
            return instance as DateTimeUtil
        }
    }

    fun parseToMillis(serverDateTime: String): Long {
        try {
            // The formatter has no zone of its own, so it reads the text in the JVM default time
            // zone, and Locale.ENGLISH keeps the parsing the same on every device locale.
            val input = SimpleDateFormat(SERVER_DATE_TIME_FORMAT, Locale.ENGLISH)
            // Trimming removes leading and trailing characters at or below space, so padding or a
            // trailing newline does not make the parse fail.
            val date = input.parse(serverDateTime.trim { it <= ' ' })
            return date.time
        } catch (exception: Exception) {
            // Any failure returns 0, so callers cannot tell a malformed string from the epoch
            // itself.
            return 0
        }
    }
}
