/*
 * Carries one notification entry from a server response; every field is a string except the
 * boolean is_expert flag.
 */
package com.lorneza.retrofit.response

data class NotificationListResponse(
    var notification: String,
    var status: String,
    var is_send: String,
    var related_user_id: String,
    var question_id: String,
    var question_title: String,
    var notification_type: String,
    var notification_id: String,
    var created_at: String,
    var is_expert: Boolean
)
