/*
 * Data holder carrying one integer, total_not_answers, matched by its property name.
 */
package com.lorneza.retrofit.response

data class NotAnswerCountResponse(
        var total_not_answers: Int
)
