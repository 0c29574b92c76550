/*
 * Body for getSearchData with search_type and search_text. It has no @Expose and no null checks,
 * so either value may be null.
 */
package com.lorneza.retrofit.request;

import com.google.gson.annotations.SerializedName;

public class GlobalSearchRequest {

    @SerializedName("search_type")
    private String mSearchType;

    @SerializedName("search_text")
    private String mSearchText;


    public GlobalSearchRequest() {
    }

    public String getSearchText() {
        return mSearchText;
    }

    public String getSearchType() { return mSearchType;  }

    public void setSearchText(String mSearchText) {
        this.mSearchText = mSearchText;
    }

    public void setSearchType(String mSearchType) { this.mSearchType = mSearchType;}
}
