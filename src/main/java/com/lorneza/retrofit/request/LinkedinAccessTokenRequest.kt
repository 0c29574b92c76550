/*
 * Five nullable, mutable access-token request strings; as a data class, equality and toString use
 * all five.
 */
package com.lorneza.retrofit.request

data class LinkedinAccessTokenRequest(var grant_type: String?,
                                      var code: String?,
                                      var redirect_uri: String?,
                                      var client_id: String?,
                                      var client_secret: String?)
