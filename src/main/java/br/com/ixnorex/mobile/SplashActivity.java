/*
 * Runs the launch screen. On resume the base class checks connectivity and, when the user may go
 * on, calls initProcess, which either starts a data download or, with data already cached, closes
 * the splash at once. The network listener counts finished requests, and the one that completes
 * the set stores an update time and calls closeSplash. closeSplash requests the hotspot page and
 * picks the publisher from its meta tags, from the space matching the connected Wi-Fi, or falls
 * back to publisher 0. loadCurrentPublisherUID then rebuilds the cached ad lists and opens the
 * main or login screen, while network failures lead back to the connectivity check or to the retry
 * button.
 */
package br.com.ixnorex.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.com.ixnorex.mobile.domain.App;
import br.com.ixnorex.mobile.domain.DefaultActivity;
import br.com.ixnorex.mobile.domain.NetworkConnection;
import br.com.ixnorex.mobile.domain.Wifi;
import br.com.ixnorex.mobile.domain.models.Ad;
import br.com.ixnorex.mobile.domain.models.Space;
import br.com.ixnorex.mobile.utils.ObjectSerializer;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.ProgressView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class SplashActivity extends DefaultActivity {
    /**
     * Starts at 3 requests that must finish before the splash closes; being static, its value
     * survives recreation of this activity within the same process. It is set back to 3 when the
     * data download starts, and when a notification's ad must be downloaded before the splash
     * closes.
     */
    private static int totalRequestsCount = 3;
    private Button btnTryAgain;
    private ProgressView loader;
    private TextView loaderText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        tracker.setScreenName(getString(R.string.splash_screen));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The network connection is created here rather than in the base class, which never
        // assigns it. The first listener counts finished requests toward closing the splash. The
        // error listener sends every failure back to verifyConnection, which may run initProcess
        // again or show a dialog.
        network = new NetworkConnection(getApplicationContext(), new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                // Each download starts the counter at 3; only the request that brings it to exactly
                // 0 writes updateTime and closes the splash, and later requests take it below zero.
                totalRequestsCount--;

                // The hotspot check of closeSplash (blockedUrl) does not count toward the cache
                // update.
                if (!request.getUrl().equals(getString(R.string.blockedUrl))) {
                    // The stored updateTime is one day after the moment the download completes.
                    // For example, finishing at 10:00 on the 5th stores 10:00 on the 6th. The 'Z'
                    // is a literal character here, and the time is formatted in the device's local
                    // time zone.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    Calendar c = Calendar.getInstance();
                    c.setTime(new Date());
                    c.add(Calendar.DAY_OF_MONTH, 1);

                    String datetime = df.format(c.getTime());

                    System.out.println("Updating cache");

                    if (totalRequestsCount == 0) {
                        cache.add("updateTime", datetime);
                        System.out.println("Cache updated");
                        closeSplash();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                verifyConnection();
            }
        });

        loaderText = (TextView) findViewById(R.id.loaderText);
        loader = (ProgressView) findViewById(R.id.loader);
        btnTryAgain = (Button) findViewById(R.id.btnTryAgain);
        // The retry button is only made visible by notConnectedAction. It re-runs the whole
        // connectivity check rather than repeating the single request that failed.
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyConnection();
            }
        });
    }

    /**
     * Shown when closeSplash's hotspot request fails. It shows an acknowledgment dialog and swaps
     * the loader and its text for the retry button, so the user restarts from verifyConnection.
     */
    private void notConnectedAction() {
        final SimpleDialog mDialog = new SimpleDialog(this);
        mDialog
                .title(getString(R.string.no_connection))
                .positiveAction(getString(R.string.positive_action))
                .show();
        mDialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        loaderText.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        btnTryAgain.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the base version, which downloads only when the cache is empty or expired. Here any
     * non-empty cache without a missing notified ad closes the splash immediately, whether or not
     * the cache has expired.
     */
    @Override
    protected void initProcess() {
        loaderText.setVisibility(View.VISIBLE);
        loader.setVisibility(View.VISIBLE);
        btnTryAgain.setVisibility(View.GONE);

        // With an empty cache the splash waits for the network callbacks to close it; so it does
        // for a notification's ad missing from the cache, which verifyNotification downloads; with
        // data present it closes at once from the cache.
        if (cache.isEmpty()) {
            loaderText.setVisibility(View.VISIBLE);
            totalRequestsCount = 3;
            network.update();
        } else if (isNotifiedAdMissing()) {
            // Only the counter is reset here. The download itself is started by
            // verifyNotification, which onResume calls after callVerify.
            totalRequestsCount = 3;
        } else {
            try {
                // Refreshes the spaces cache from the stored publishers JSON. If parsing fails,
                // the error is only printed, the loader text stays visible and the splash still
                // closes.
                cache.addSpacesToCache(new JSONArray(cache.get("publishers")));
                loaderText.setVisibility(View.INVISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            closeSplash();
        }
    }

    /**
     * Stores the chosen publisher as currentPublisher, rebuilds the cached mediaToShow, adsId and
     * adsIdWeight lists from its ads, then starts the next screen and finishes this one. A uid of
     * 0 means a built-in hotspot publisher whose lists combine the ads of every cached publisher.
     * Any other uid uses only the matching entry of the publishers array. An unmatched uid changes
     * neither currentPublisher nor the lists, so their previous cached values remain.
     */
    private void loadCurrentPublisherUID(int uid) {
        JSONObject currentPublisher = new JSONObject();

        if (uid == 0) {
            try {
                currentPublisher.put("id", 0);
                currentPublisher.put("name", "Clube do WIFI");
                currentPublisher.put("nickname", "Clube do WIFI");
                currentPublisher.put("type", "HOTSPOT");
                currentPublisher.put("description", "Clube do WIFI");
                currentPublisher.put("image", "http://media.example/assets/img/logo.png");
                cache.add("currentPublisher", currentPublisher.toString());

                JSONArray publishers = new JSONArray(cache.get("publishers"));
                ArrayList<Integer> adsId = new ArrayList<>();
                ArrayList<Integer> adsIdWeight = new ArrayList<>();
                JSONArray mediaToShow = new JSONArray();

                for (int i = 0; i < publishers.length(); i++) {
                    JSONObject publisher = publishers.getJSONObject(i);
                    JSONArray advertising = cache.getAdsByPublisher(publisher.getInt("id"));

                    // Publishers that have no ads entry in the cache add nothing to the combined
                    // lists.
                    if (advertising != null) {
                        for (int advIndex  = 0; advIndex < advertising.length(); advIndex++) {
                            JSONObject advItem = advertising.getJSONObject(advIndex);
                            int weight = advItem.getInt("weight");
                            Ad itemAd = Ad.getFromJson(cache.getAd(advItem.getInt("adId")));

                            // An ad with positive weight adds its id to adsIdWeight once per
                            // weight unit, and to adsId once per media item, in step with
                            // mediaToShow. For example, weight 3 with 2 media adds the id three
                            // times to adsIdWeight and twice to adsId, and puts both media in
                            // mediaToShow. A weight of 0 or less leaves the ad out of all three
                            // lists.
                            if (weight > 0) {
                                for (int weightIndex = 0; weightIndex < weight; weightIndex++) {
                                    adsIdWeight.add(advItem.getInt("adId"));
                                }

                                for (int mIndex = 0; mIndex < itemAd.getMedia().length(); mIndex++) {
                                    adsId.add(advItem.getInt("adId"));
                                    mediaToShow.put(itemAd.getMedia().get(mIndex));
                                }
                            }
                        }
                    }
                }

                cache.add("mediaToShow", mediaToShow.toString());

                try {
                    // Both id lists are stored as serialized strings. If serializing throws, the
                    // error is only printed; mediaToShow has already been written and the earlier
                    // id lists stay in the cache.
                    cache.add("adsId", ObjectSerializer.serialize(adsId));
                    cache.add("adsIdWeight", ObjectSerializer.serialize(adsIdWeight));
                } catch (IOException e) {
                    System.out.println("Serialize IOException: " + e.getMessage());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONArray publishers = new JSONArray(cache.get("publishers"));

                // The loop does not stop at a match. If an id appears twice in publishers, the
                // lists are rebuilt again and the last matching entry wins.
                for (int i = 0; i < publishers.length(); i++) {
                    currentPublisher = publishers.getJSONObject(i);

                    if (currentPublisher.getInt("id") == uid) {
                        cache.add("currentPublisher", currentPublisher.toString());
                        JSONArray advertising = cache.getAdsByPublisher(uid);
                        ArrayList<Integer> adsId = new ArrayList<>();
                        ArrayList<Integer> adsIdWeight = new ArrayList<>();
                        JSONArray mediaToShow = new JSONArray();

                        // If the publisher has no ads entry, the loop body never runs, and empty
                        // lists are still written over the old ones.
                        for (int advIndex  = 0; advertising != null && advIndex < advertising.length(); advIndex++) {
                            JSONObject advItem = advertising.getJSONObject(advIndex);
                            int weight = advItem.getInt("weight");
                            Ad itemAd = Ad.getFromJson(cache.getAd(advItem.getInt("adId")));

                            if (weight > 0) {
                                for (int weightIndex = 0; weightIndex < weight; weightIndex++) {
                                    adsIdWeight.add(advItem.getInt("adId"));
                                }

                                for (int mIndex = 0; mIndex < itemAd.getMedia().length(); mIndex++) {
                                    adsId.add(advItem.getInt("adId"));
                                    mediaToShow.put(itemAd.getMedia().get(mIndex));
                                }
                            }
                        }

                        cache.add("mediaToShow", mediaToShow.toString());

                        try {
                            cache.add("adsId", ObjectSerializer.serialize(adsId));
                            cache.add("adsIdWeight", ObjectSerializer.serialize(adsIdWeight));
                        } catch (IOException e) {
                            System.out.println("Serialize IOException: " + e.getMessage());
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e(App.APP_TAG, "JSONException: " + e.getMessage());
            }
        }

        // Logged-in users go to the main screen and everyone else to login. The flags start that
        // screen in a new task and clear any activities above an existing instance of it.
        if (session.isLoggedIn()) {
            nextIntent = new Intent(this, MainActivity.class);
        } else {
            nextIntent = new Intent(this, LoginActivity.class);
        }

        nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent it = getIntent();

        // A launch that carries an action forwards that action and any adId extra to the next
        // screen. A launch without an action forwards neither.
        if (it.getAction() != null) {
            nextIntent.setAction(it.getAction());

            if (it.hasExtra("adId")) {
                nextIntent.putExtra("adId", it.getStringExtra("adId"));
            }
        }

        startActivity(nextIntent);
        finish();
    }

    /**
     * Runs only once data is available, either from the cache or after the download counter
     * reaches zero. Its request completes through the same finished-listener, which skips
     * blockedUrl, so it does not affect the counter's cache update.
     */
    private void closeSplash() {
        network.checkMikrotikConnection(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Document doc = Jsoup.parse(response);

                String metaPublisherId = "";
                String metaUsername = "";
                String metaLoginUrl = "";
                String metaLogoutUrl = "";
                String metaStatusUrl = "";
                String metaStatus = "";

                // The page is recognised by a publisherId meta tag. When that tag is present, the
                // other five tags are read from the page without their own checks.
                if (doc.select("meta[name=publisherId]").first() != null) {
                    metaPublisherId = doc.select("meta[name=publisherId]").first().attr("value");
                    metaUsername = doc.select("meta[name=username]").first().attr("value");
                    metaLoginUrl = doc.select("meta[name=loginUrl]").first().attr("value");
                    metaLogoutUrl = doc.select("meta[name=logoutUrl]").first().attr("value");
                    metaStatusUrl = doc.select("meta[name=statusUrl]").first().attr("value");
                    metaStatus = doc.select("meta[name=status]").first().attr("value");
                }

                // loadCurrentPublisherUID calls startActivity before the five hotspot values below
                // are cached. Any code that reads them synchronously during that call sees the
                // previous values.
                if (!metaPublisherId.isEmpty()) {
                    loadCurrentPublisherUID(Integer.parseInt(metaPublisherId));
                    cache.add("mikrotikUsername", metaUsername);
                    cache.add("mikrotikLoginUrl", metaLoginUrl);
                    cache.add("mikrotikLogoutUrl", metaLogoutUrl);
                    cache.add("mikrotikStatusUrl", metaStatusUrl);
                    cache.add("mikrotikStatus", metaStatus);
                } else {
                    // Without a hotspot page, a connected Wi-Fi whose active network extra info
                    // matches a known space selects that space's publisher. Every other case falls
                    // back to publisher 0.
                    if (wifi.checkConnectivity().contains(Wifi.CONNECTED)) {
                        Space s = wifi.spacesContains(wifi.getActiveNetworkInfo().getExtraInfo());
                        if (s != null) {
                            loadCurrentPublisherUID(Integer.parseInt(s.getPublisher()));
                        } else {
                            loadCurrentPublisherUID(0);
                        }
                    } else {
                        loadCurrentPublisherUID(0);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // After a failed hotspot request the splash stays open, showing the retry button.
                notConnectedAction();
            }
        });
    }
}
