/*
 * Same shape as FirstName: Gson fills localized with the name text keyed by locale, reading only
 * en_US, and fills preferredLocale with a PreferredLocale object.
 */
package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.Expose;

public class LastName {

    @Expose
    private Localized localized;
    @Expose
    private PreferredLocale preferredLocale;

    public Localized getLocalized() {
        return localized;
    }

    public PreferredLocale getPreferredLocale() {
        return preferredLocale;
    }

    public void setLocalized(Localized localized) {
        this.localized = localized;
    }

    public void setPreferredLocale(PreferredLocale preferredLocale) {
        this.preferredLocale = preferredLocale;
    }
}
