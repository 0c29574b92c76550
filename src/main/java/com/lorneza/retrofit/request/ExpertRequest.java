/*
 * JSON body for getExpertList holding one ids string, which starts empty and which the setter
 * keeps non-null by throwing on null.
 */
package com.lorneza.retrofit.request;

import kotlin.jvm.internal.Intrinsics;

public final class ExpertRequest {
    private String ids = "";

    public final String getIds() {
        return this.ids;
    }

    public final void setIds(String ids) {
        Intrinsics.checkParameterIsNotNull(ids, "<set-?>");
        this.ids = ids;
    }
}
