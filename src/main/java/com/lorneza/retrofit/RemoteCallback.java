package com.lorneza.retrofit;

import android.text.TextUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Routes each Retrofit result to exactly one of the handlers; a cancelled call reaches none.
 */
public abstract class RemoteCallback<T> implements Callback<T> {
    public static final Companion Companion = new Companion();

    private static String DEFAULT_ERROR_MSG = "Sorry we are unable to reach server at this time.";

    public abstract void onSuccess(T body);

    public abstract void onEmptyResponse();

    public abstract void onFailed(Throwable throwable);

    public void onUserNotExist(String message) {
    }

    public abstract void onInternetFailed();

    public abstract void onUnauthorized(Throwable throwable);

    public void onProgress(long progress, long total, boolean done) {

    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {

        // A call cancelled by its screen (a reload, or the screen going away) reports nothing.
        // Only NoConnectivityException counts as offline. Any other failure reports the fixed
        // default message and drops the message from t.
        if (call != null && call.isCanceled()) {
            return;
        }
        if (t instanceof NoConnectivityException) {
            onInternetFailed();
        } else {
            this.onFailed(new Throwable(DEFAULT_ERROR_MSG));
        }

    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        int code = response.code();
        switch (code) {
            // Codes 205 to 299 are not listed here, so they fall to the default and reach
            // onFailed.
            case 200:
            case 201:
            case 202:
            case 203:
                if (response.body() != null) {
                    this.onSuccess(response.body());
                    break;
                }
                // Successful response without a body is treated as empty.
            case 204:
                this.onEmptyResponse();
                break;
            // 444 is routed to onUserNotExist, which does nothing unless a subclass overrides it.
            case 444:
                onUserNotExist(getErrorMessage(response));
                break;
            case 401:
                this.onUnauthorized(new Throwable(this.getErrorMessage(response)));
                break;
            default:
                this.onFailed(new Throwable(this.getErrorMessage(response)));
        }

    }


    /**
     * Reads "message" from a JSON error body. A missing body, invalid JSON, a read failure or an
     * empty message all return the default text. string() consumes the error body, so it can be
     * read only once.
     */
    private String getErrorMessage(Response<T> response) {
        if (response != null && response.errorBody() != null) {
            try {
                JSONObject jObjError = new JSONObject(response.errorBody().string());
                String errorMessage = jObjError.optString("message", DEFAULT_ERROR_MSG);
                if (TextUtils.isEmpty(errorMessage)) {
                    errorMessage = DEFAULT_ERROR_MSG;
                }

                return errorMessage;
            } catch (JSONException e) {
                return DEFAULT_ERROR_MSG;
            } catch (IOException e) {
                return DEFAULT_ERROR_MSG;
            }
        } else {
            return DEFAULT_ERROR_MSG;
        }
    }

    public static final class Companion {
        private Companion() {}
    }
}
