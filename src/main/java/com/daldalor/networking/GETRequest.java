/*
 * Performs one HTTP GET on a worker thread through AsyncTask and hands the body to an optional
 * ResponseListener on the UI thread. The caller may pass an auth token as the first execute
 * argument. doInBackground builds the headers, sends the request and returns the body or null.
 * onPostExecute then maps null to errorReceivingResponse and any other value to
 * didReceiveResponse.
 */
package com.daldalor.networking;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.daldalor.MyApp;

import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class GETRequest extends AsyncTask<String, Void, String> {
    private final static String LOG_TAG = GETRequest.class.getSimpleName();

    private String url;
    /**
     * May be null, in which case the result of the request is dropped silently.
     */
    private ResponseListener listener;

    public GETRequest(String url) {
        this.url = url;
        this.listener = null;
    }

    public GETRequest(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (url != null) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpGet request = new HttpGet();

                // Add token if it's available
                if (params != null && params.length > 0) {
                    // Only the first execute argument is read; a token of "abc" becomes the header
                    // value "Token token=abc".
                    String authorizationToken = params[0];
                    if (authorizationToken != null) {
                        request.setHeader("Authorization", "Token token=" + authorizationToken);
                    }
                }

                final PackageInfo pInfo = MyApp.getContext().getPackageManager().getPackageInfo(MyApp.getContext().getPackageName(), 0);
                String version = pInfo.versionName;
                // Built from the installed app's versionName plus the OS release and device model,
                // e.g. version 2.1, release 9, model M gives "DaldalorClient/2.1 (Android; 9; M)".
                String userAgent = "DaldalorClient/"+version+" (Android; "+ Build.VERSION.RELEASE + "; "+Build.MODEL+")";
                request.setHeader("User-Agent", userAgent);

                request.setURI(new URI(this.url));

                // Create a response handler
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler throws for status codes of 300 and above, so those replies
                // land in the catch and become a null result, i.e. an error callback.
                return httpclient.execute(request, responseHandler);
            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        } else {
            Log.w("Daldalor", "Url was null. Did not send out request");
        }
        return null;
    }

    @Override
    protected void onPostExecute(String responseBody) {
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
