/*
 * Data holder for one expert: profile text, answer count and id, a nested list of interests, plus
 * isSelected and selectedInterestId selection fields.
 */
package com.lorneza.retrofit.response

data class ExpertListResponse(
        var bio: String,
        var education_degree: String,
        var field_of_study: String,
        var first_name: String,
        var image: String,
        var interests: List<Interest>,
        var last_name: String,
        var no_of_answered: Int,
        var user_id: Int,
        var isSelected: Boolean,
        var selectedInterestId: String
) {
    /**
     * Unlike the top-level Interest class, this nested type has no selection flag.
     */
    data class Interest(
            var id: Int,
            var image: String,
            var value: String
    )
}
