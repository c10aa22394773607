/*
 * Sends one HTTP PUT with a UTF-8 JSON body on a worker thread and reports to an optional
 * ResponseListener on the UI thread. An optional auth token arrives as the first execute argument.
 * The result is the response body when the status is below 300, and null otherwise or on any
 * exception. onPostExecute turns that null into errorReceivingResponse.
 */
package com.daldalor.networking;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.daldalor.MyApp;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PUTRequest extends AsyncTask<String, Void, String> {
    private final static String LOG_TAG = PUTRequest.class.getSimpleName();

    private String url;
    /**
     * Needed in practice: it is always wrapped in a StringEntity, which rejects null, so a null
     * value ends in the catch and an error callback.
     */
    private String entityData;
    private ResponseListener listener;

    public PUTRequest(String url, String entityData) {
        this.url = url;
        this.entityData = entityData;
        this.listener = null;
    }

    public PUTRequest(String url, String entityData, ResponseListener listener) {
        this.url = url;
        this.entityData = entityData;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (this.url != null) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPut request = new HttpPut(url);

                // Add token if it's available
                if (params != null && params.length > 0) {
                    // Only params[0] is read; token "abc" yields "Token token=abc".
                    String authorizationToken = params[0];
                    if (authorizationToken != null) {
                        request.setHeader("Authorization", "Token token=" + authorizationToken);
                    }
                }

                final PackageInfo pInfo = MyApp.getContext().getPackageManager().getPackageInfo(MyApp.getContext().getPackageName(), 0);
                String version = pInfo.versionName;
                // For example version 2.1, release 9, model M gives "DaldalorClient/2.1 (Android;
                // 9; M)".
                String userAgent = "DaldalorClient/"+version+" (Android; "+ Build.VERSION.RELEASE + "; "+Build.MODEL+")";
                request.setHeader("User-Agent", userAgent);

                request.setHeader("Content-Type", "application/json");
                request.setHeader("Accept", "application/json");

                request.setEntity(new StringEntity(this.entityData, "UTF-8"));

                // Create a response handler
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws on status 300 or more, turning such replies into a
                // null result.
                return httpclient.execute(request, responseHandler);
            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
        else {
            Log.w("Daldalor", "Url was null. Did not send out request");
        }
        return null;
    }

    @Override
    protected void onPostExecute(String responseBody) {
        // Runs on the UI thread; with a null listener the outcome is discarded.
        if (responseBody == null) {
            // Call error listener
            if (listener != null) {
                listener.errorReceivingResponse();
            }
        } else {
            // Call did receive listener
            if (listener != null) {
                listener.didReceiveResponse(responseBody);
            }
        }

    }
}
