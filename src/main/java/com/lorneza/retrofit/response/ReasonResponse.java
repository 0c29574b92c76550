package com.lorneza.retrofit.response;

import b.c.a.b_2;

import com.google.a.a.a_2;
import com.google.a.a.c_2;

import java.io.Serializable;

public final class ReasonResponse implements Serializable, Comparable<ReasonResponse> {

    @a_2
    @c_2(a = "id")
    private Integer id = 0;

    @a_2
    @c_2(a = "reason")
    private String reason = "";

    /**
     * Returns 0 for every pair, so all reasons compare equal. A stable sort such as
     * Collections.sort leaves their order unchanged.
     */
    public int compareTo(ReasonResponse other) {
        b_2.b(other, "other");
        return 0;
    }

    public final Integer getId() {
        return this.id;
    }

    public final String getReason() {
        return this.reason;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final void setReason(String reason) {
        this.reason = reason;
    }
}
