/*
 * Mutable, all-nullable question request fields; experts starts empty and asked_to at 1.
 */
package com.lorneza.retrofit.request

class AskQuestionRequest {
    var type: String? = null
    var question: String? = null
    var tags: String? = null
    var interest: String? = null
    var deleted_media: String? = null
    var experts: String? = ""
    var asked_to: Int? = 1

    private var cachedAskQuestionRequest: AskQuestionRequest? = null
    val askQuestionRequest: AskQuestionRequest
        get() {
            // Built on first read, then reused; a fresh default instance, never this one.
            if (cachedAskQuestionRequest == null) cachedAskQuestionRequest =
                AskQuestionRequest()
            return cachedAskQuestionRequest!!
        }
}
