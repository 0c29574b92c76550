/*
 * Receives either a typed result through onSuccess or a Throwable through onError.
 */
package com.lorneza.database;

public interface ResultCallback<T> {
        void onSuccess(T result);
        void onError(Throwable throwable);
}
