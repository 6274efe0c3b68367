/*
 * Sends the app's HTTP calls through a Volley request queue. update queues three GET requests
 * whose listeners store arrays from each response's "entry" object into ManageCache, and the
 * publishers response also rebuilds the registered Wi-Fi spaces. The other methods pass caller
 * listeners straight to Volley. authenticate and signup POST JSON, getCustomerData fetches by the
 * session's user id, and the Mikrotik calls use URLs from string resources or cached values.
 * getInstance shares one object, while each public constructor makes a separate object with its
 * own queue.
 */
package br.com.ixnorex.mobile.domain;

import android.content.Context;
import android.util.Log;

import br.com.ixnorex.mobile.R;
import br.com.ixnorex.mobile.SessionManagement;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkConnection {

    /**
     * Shared object returned by getInstance; the public constructors do not touch it.
     */
    private static NetworkConnection instance;
    private Context _context;

    ManageCache cache;
    SessionManagement session;

    private RequestQueue.RequestFinishedListener requestFinished;
    /**
     * Error listener given to the three update requests; it stays null unless the three-argument
     * constructor set it.
     */
    private Response.ErrorListener error;
    private RequestQueue queue;

    public static NetworkConnection getInstance(Context context) {
        if(instance == null) {
            instance = new NetworkConnection(context);
        }
        return instance;
    }

    private NetworkConnection(Context context) {
        _context = context;
        cache = ManageCache.getInstance(context);
        session = SessionManagement.getInstance(context);
        // Each NetworkConnection owns its own queue, started by Volley.newRequestQueue.
        queue = Volley.newRequestQueue(context);
    }

    public NetworkConnection(Context context, RequestQueue.RequestFinishedListener<String> requestFinished) {
        this(context);
        // The listener fires for every request finished on this queue, including authenticate and
        // signup, not only the update requests.
        queue.addRequestFinishedListener(requestFinished);
    }

    public NetworkConnection(Context context, RequestQueue.RequestFinishedListener<String> requestFinished, Response.ErrorListener e) {
        this(context);
        queue.addRequestFinishedListener(requestFinished);
        error = e;
    }

    public void update() {
        // The three requests complete independently and in any order, so cache keys fill one at a
        // time. ManageCache.isEmpty stays true until all four keys are stored.
        queue.add(getPublishers());
        queue.add(getAdvertisers());
        queue.add(getAds());
    }

    private JsonObjectRequest getPublishers() {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                _context.getString(R.string.publishersUrl),
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray publishers = response.getJSONObject("entry").getJSONArray("publishers");
                            cache.add("publishers", publishers.toString());
                            // The raw publishers text is stored before the spaces are built, so it
                            // is kept even if building them throws.
                            cache.addSpacesToCache(publishers);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                error
        );

        // Skips Volley's response cache so every update fetches fresh data.
        req.setShouldCache(false);
        return req;
    }

    private JsonObjectRequest getAdvertisers() {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                _context.getString(R.string.advertisersUrl),
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray advertisers = response.getJSONObject("entry").getJSONArray("advertisers");
                            cache.add("advertisers", advertisers.toString());
                        } catch (JSONException e) {
                            Log.e("ERROR", e.getMessage());
                        }
                    }
                },
                error
        );
        req.setShouldCache(false);
        return req;
    }

    private JsonObjectRequest getAds() {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                _context.getString(R.string.adsUrl),
                new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject entry = response.getJSONObject("entry");

                            JSONArray ads = entry.getJSONArray("ads");
                            JSONArray advertising = entry.getJSONArray("advertising");

                            cache.add("ads", ads.toString());
                            // Both arrays are read before either is stored, so a missing
                            // "advertising" key leaves "ads" unchanged too.
                            cache.add("advertising", advertising.toString());

                        } catch (JSONException e) {
                            Log.e("ERROR", e.getMessage());
                        }
                    }
                },
                error
        );
        req.setShouldCache(false);
        return req;
    }

    public void authenticate(JSONObject jsonParams,
                             Response.Listener<JSONObject> success,
                             Response.ErrorListener error) {

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
            _context.getString(R.string.authUrl), jsonParams, success, error) {

            @Override
            public Map<String, String>  getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Declares the body, which JsonObjectRequest serializes from jsonParams, as UTF-8
                // JSON.
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }
        };

        queue.add(req);
    }

    public void signup(JSONObject jsonParams,
                            Response.Listener<JSONObject> success,
                            Response.ErrorListener error) {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
           _context.getString(R.string.registerUrl), jsonParams, success, error) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                return params;
            }

            // The response body is ignored; any successful response yields an empty object
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

                // Cache headers are still parsed from the response, so only the body is discarded.
                return Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
            }
        };

        queue.add(req);

    }

    public void getCustomerData(Response.Listener<String> success, Response.ErrorListener error) {

        // The user id is appended directly with no separator or encoding, so dataUrl must end
        // exactly where the id belongs.
        String url = _context.getString(R.string.dataUrl) + session.getUserDetails().get("userId");

        StringRequest sr = new StringRequest(Request.Method.GET, url, success, error) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // An empty map means no headers beyond Volley's defaults are added.
                return headers;
            }
        };
        queue.add(sr);
    }

    public void checkMikrotikConnection(Response.Listener<String> success, Response.ErrorListener error) {

        // Plain GET whose HTML body the success listener receives unparsed; Wifi.scanNetworks
        // looks in it for a publisherId meta tag.
        StringRequest sr = new StringRequest(Request.Method.GET, _context.getString(R.string.blockedUrl), success, error);
        queue.add(sr);
    }

    public void mikrotikLogin(Response.Listener<String> success, Response.ErrorListener error) {

        // Quote and semicolon characters are stripped from the cached URL, so the stored text
        // "\"x/login\";" becomes x/login.
        String url = cache.get("mikrotikLoginUrl")
                .replace("\"", "")
                .replace(";", "");
        String username = cache.get("mikrotikUsername");
        // The username and redirect URL are concatenated without encoding, so they must not
        // contain characters that need escaping in a query string; the POST carries no body.
        String mUrl = url + "?username=" + username + "&dst=" + _context.getString(R.string.redirectUrl);
        StringRequest sr = new StringRequest(Request.Method.POST, mUrl, success, error);

        queue.add(sr);
    }
}
