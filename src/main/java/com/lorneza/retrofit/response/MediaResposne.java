/*
 * Describes one media entry, as carried in AnswerResponse's media list, mapped by Gson from the
 * keys id, media_type, width, height and media_url, with plain accessors and Serializable so it
 * can be serialized along with its parent.
 */
package com.lorneza.retrofit.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class MediaResposne implements Serializable {

    @Expose
    @SerializedName("id")
    private Integer id;

    @Expose
    @SerializedName("media_type")
    private String mediaType;

    /**
     * width and height start at 0, so an absent key yields 0, but an explicit JSON null still
     * stores null because these are Integer objects.
     */
    @Expose
    @SerializedName("width")
    private Integer width = 0;

    @Expose
    @SerializedName("height")
    private Integer height = 0;

    /**
     * The field is named media but maps the "media_url" key; getMedia and setMedia read and write
     * that value.
     */
    @Expose
    @SerializedName("media_url")
    private String media;

    public final Integer getHeight() {
        return this.height;
    }

    public final Integer getId() {
        return this.id;
    }

    public final String getMedia() {
        return this.media;
    }

    public final String getMediaType() {
        return this.mediaType;
    }

    public final Integer getWidth() {
        return this.width;
    }

    public final void setHeight(Integer height) {
        this.height = height;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final void setMedia(String media) {
        this.media = media;
    }

    public final void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public final void setWidth(Integer width) {
        this.width = width;
    }
}
