/*
 * Stand-in for the Facebook SDK's Graph request (a sign-in service, not rebuilt here). A "me"
 * request asks the Graph at the app's string resource facebook_graph_url (the stand-in server on
 * this machine) for the token's profile with the requested fields, off the main thread, and calls
 * back on it.
 */
package com.facebook;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Context context = FacebookSdk.getApplicationContext();
        int id = context.getResources().getIdentifier("facebook_graph_url", "string", context.getPackageName());
        Uri.Builder uri = Uri.parse(context.getString(id) + "/me").buildUpon();
        for (String key : parameters.keySet()) {
            uri.appendQueryParameter(key, parameters.getString(key));
        }
        uri.appendQueryParameter("access_token", accessToken == null ? "" : accessToken.getToken());
        final String url = uri.build().toString();
        final Handler main = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int status = connection.getResponseCode();
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    if (status < 400) {
                        object = new JSONObject(body.toString("UTF-8"));
                    } else {
                        error = status + " " + body.toString("UTF-8");
                    }
                } catch (Exception e) {
                    error = e.toString();
                }
                final GraphResponse response = new GraphResponse(object, error);
                final JSONObject result = object;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(result, response);
                    }
                });
            }
        }).start();
    }
}
