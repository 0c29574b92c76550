/*
 * Gson fills this holder of a global search result with the "question" and "user" JSON arrays as
 * lists of Question and User.
 */
package com.lorneza.retrofit.response.globleSearchResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GlobalSearchResponse {

    /**
     * Both lists stay null, not empty, when their key is absent from the JSON.
     */
    @SerializedName("question")
    private List<Question> mQuestion = null;
    @SerializedName("user")
    private List<User> mUser = null;

    public List<Question> getQuestion() {
        return mQuestion;
    }

    public void setQuestion(List<Question> question) {
        mQuestion = question;
    }

    public List<User> getUser() {
        return mUser;
    }

    public void setUser(List<User> user) {
        mUser = user;
    }

}
