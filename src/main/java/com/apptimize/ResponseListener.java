/*
 * Receives a response's status, text or binary data, completion, or failure.
 */
package com.apptimize;

public interface ResponseListener
{
    void onComplete();
    void onText(String text);
    void onData(byte[] binary);
    void onStatus(int code, String reason);
    void onFailure(Exception exception);
}
