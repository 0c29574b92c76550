/*
 * Wraps the "elements" array of that answer. Gson builds one Element per array item, and the list
 * stays null when the key is missing.
 */
package com.lorneza.retrofit.response.linkedinResponse;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of LinkedIn's emailAddress call; each element holds one address under "handle~".
 */
public class LinkedinEmailResponse {

    @Expose
    @SerializedName("elements")
    private List<Element> elements;

    public List<Element> getElements() {
        return elements;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }
}
