/*
 * IOException with a fixed message; RemoteCallback reports it through onInternetFailed.
 */
package com.lorneza.retrofit;

import java.io.IOException;

public final class NoConnectivityException extends IOException {

    @Override
    public String getMessage() {
        return "No connectivity exception";
    }
}
