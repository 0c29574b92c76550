/*
 * Data holder for one followed user, with first and last names mapped from snake_case JSON keys,
 * interests kept as one string, and isSelected defaulting to true.
 */
package com.lorneza.retrofit.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class FollowingResponse(
        var id: Int ,

        @Expose
        @SerializedName("first_name")
        var firstName: String,
        @Expose
        @SerializedName("last_name")
        var lastName: String,
        var bio: String,
        var interests: String,
        var image: String,
        var isSelected: Boolean=true,
        var user_id: String
)
