/*
 * Reads only the "en_US" entry of a locale-keyed map, and Gson ignores any other locale keys.
 */
package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.SerializedName;

public class Localized {

    @SerializedName("en_US")
    private String enUS;

    public String getEnUS() {
        return enUS;
    }

    public void setEnUS(String enUS) {
        this.enUS = enUS;
    }
}
