/*
 * Sends one HTTP POST on a worker thread and reports the outcome to an optional ResponseListener
 * on the UI thread. The body depends on which constructor was used: URL-encoded form pairs, a raw
 * UTF-8 string labelled as JSON, or nothing at all. An auth token may be passed as the first
 * execute argument. Unlike the GET and PUT tasks, it reads the response body whatever the status
 * code, so server error bodies reach didReceiveResponse. Only a caught exception or a null url
 * produces errorReceivingResponse.
 */
package com.daldalor.networking;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.daldalor.MyApp;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class POSTRequest extends AsyncTask<String, Void, String> {
    private final static String LOG_TAG = POSTRequest.class.getSimpleName();

    private String url;
    /**
     * No constructor sets both nameValuePairs and entityData; when both stay null the request goes
     * out with no entity.
     */
    private List<NameValuePair> nameValuePairs;
    private String entityData;
    private ResponseListener listener;

    /**
     * With neither form pairs nor entityData, the POST has no body yet still carries the JSON
     * Content-Type header.
     */
    public POSTRequest(String url, ResponseListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public POSTRequest(String url, List<NameValuePair> nameValuePairs) {
        this.url = url;
        this.nameValuePairs = nameValuePairs;
        this.listener = null;
    }

    public POSTRequest(String url, List<NameValuePair> nameValuePairs, ResponseListener listener) {
        this.url = url;
        this.nameValuePairs = nameValuePairs;
        this.listener = listener;
    }

    public POSTRequest(String url, String entityData) {
        this.url = url;
        this.entityData = entityData;
        this.listener = null;
    }

    public POSTRequest(String url, String entityData, ResponseListener listener) {
        this.url = url;
        this.entityData = entityData;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        if (this.url != null) {
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost request = new HttpPost(url);

                // Add token if it's available
                if (params != null && params.length > 0) {
                    // Only params[0] is read; token "abc" yields the header value "Token
                    // token=abc".
                    String authorizationToken = params[0];
                    if (authorizationToken != null) {
                        request.setHeader("Authorization", "Token token=" + authorizationToken);
                    }
                }

                final PackageInfo pInfo = MyApp.getContext().getPackageManager().getPackageInfo(MyApp.getContext().getPackageName(), 0);
                String version = pInfo.versionName;
                // The version comes from the installed package, e.g. "DaldalorClient/2.1 (Android;
                // 9; M)" for version 2.1, release 9, model M.
                String userAgent = "DaldalorClient/"+version+" (Android; "+ Build.VERSION.RELEASE + "; "+Build.MODEL+")";
                request.setHeader("User-Agent", userAgent);

                // Form pairs keep the form content type of their entity.
                if (this.nameValuePairs == null) {
                    request.setHeader("Content-Type", "application/json");
                }
                // Accept is sent for every body kind, form posts included.
                request.setHeader("Accept", "application/json");

                if (this.nameValuePairs != null) {
                    request.setEntity(new UrlEncodedFormEntity(this.nameValuePairs));
                } else if (this.entityData != null) {
                    // The string is encoded as UTF-8 bytes and sent unchanged.
                    request.setEntity(new StringEntity(this.entityData, "UTF-8"));
                }

                HttpResponse response = httpclient.execute(request);
                HttpEntity entity = response.getEntity();
                // Reads the whole body as a string regardless of status, so a 4xx or 5xx response
                // is returned exactly like a success.
                String responseBody = EntityUtils.toString(entity);

                return responseBody;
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
