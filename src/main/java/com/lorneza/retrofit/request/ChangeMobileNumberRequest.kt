/*
 * Carries the new and old mobile numbers as two required, non-null strings.
 */
package com.lorneza.retrofit.request

data class ChangeMobileNumberRequest(var new_mobile_number: String, var old_mobile_number: String)
