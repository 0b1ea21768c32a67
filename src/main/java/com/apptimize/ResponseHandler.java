package com.apptimize;

import java.net.HttpURLConnection;

/**
 * Receives the outcome of one HTTP request.
 */
interface ResponseHandler<T> {
    void onSuccess(T result, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);

    void onAbort();

    /**
     * SendTask and SetRequest call this when the connect or read times out.
     */
    void onError();
}
