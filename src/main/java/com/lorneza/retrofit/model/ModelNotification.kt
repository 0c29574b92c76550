/*
 * A notification entry whose fields default to empty strings and unread.
 */
package com.lorneza.retrofit.model

data class ModelNotification(var title:String="",var subtitle:String="",var timestamp:String="", var isRead:Boolean = false)
