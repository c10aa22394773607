/*
 * Callback pair through which the HTTP request tasks deliver their outcome.
 */
package com.daldalor.networking;

public interface ResponseListener {
    void didReceiveResponse(String httpResponse);
    void errorReceivingResponse();
}
