/*
 * Holds two strings that Gson fills from keys named exactly like the fields, since neither field
 * carries @SerializedName. A key that is absent leaves its field null.
 */
package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.Expose;

/**
 * Locale of a localized LinkedIn name, such as country "US" and language "en".
 */
public class PreferredLocale {

    @Expose
    private String country;
    @Expose
    private String language;

    public String getCountry() {
        return country;
    }

    public String getLanguage() {
        return language;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
