/*
 * Base screen for the app's activities. onCreate wires up the shared session, cache, Wi-Fi helper
 * and analytics tracker, and starts push registration when Play Services is usable. The network
 * field is not set here, so a subclass must assign it before onResume can reach network.update.
 * onResume marks the app visible and tags analytics with the cached publisher. For the splash
 * screen it also runs the connectivity check and the download of a missing notified ad.
 * verifyConnection maps the Wi-Fi state either straight to initProcess or to a dialog whose
 * buttons lead to initProcess, a network switch with a delayed re-check, or nothing.
 */
package br.com.ixnorex.mobile.domain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import br.com.ixnorex.mobile.R;
import br.com.ixnorex.mobile.SessionManagement;
import br.com.ixnorex.mobile.services.RegistrationIntentService;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rey.material.app.SimpleDialog;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultActivity extends AppCompatActivity {
    private static final String TAG = "DefaultActivity";
    public Tracker tracker;
    protected App app;
    protected Context _context;
    protected SessionManagement session;
    protected ManageCache cache;
    protected Wifi wifi;
    protected NetworkConnection network;
    protected SimpleDialog sDialog;
    /**
     * Subclasses set this to the screen they hand over to before starting it.
     */
    protected Intent nextIntent;
    PackageManager packageManager;
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (App) getApplicationContext();
        packageManager = getPackageManager();
        tracker = app.getTracker(App.TrackerName.APP_TRACKER);
        _context = getApplicationContext();
        session = SessionManagement.getInstance(_context);
        cache = ManageCache.getInstance(_context);
        wifi = new Wifi(_context);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
            }
        };


        // Check device for Play Services APK.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.activityResumed();
        app.setCurrentActivity(this);

        String currentClassName = "";

        // The publisher id is sent both as custom metric 1 and as dimension 1. If currentPublisher
        // fails to parse, only the stack trace is printed and the screen carries on without these
        // values.
        if (!cache.isEmpty()) {
            try {
                JSONObject currentPublisher = new JSONObject(cache.get("currentPublisher"));
                tracker.set("metric1", currentPublisher.getInt("id") + "");
                tracker.set("dimension1", currentPublisher.getInt("id") + "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The splash checks run only when the manifest name of this activity is exactly
        // SplashActivity's fully qualified name. Renaming or moving that class stops them from
        // running, and nothing reports it.
        try {
            ActivityInfo info = packageManager.getActivityInfo(getComponentName(), 0);
            currentClassName = info.name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (currentClassName.equals("br.com.ixnorex.mobile.SplashActivity")) {
            // callVerify runs first. When it reaches initProcess synchronously, the splash resets
            // its request counter before verifyNotification starts the download.
            callVerify();
            verifyNotification();
        }

        wifi.clearNotification(_context);

        // Registering BroadcastReceiver
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    private void verifyNotification() {
        if (isNotifiedAdMissing()) {
            network.update();
        }
    }

    /**
     * True when this screen was opened from a notification whose ad is not in the cache.
     */
    protected boolean isNotifiedAdMissing() {
        Intent it = getIntent();

        if (it.getAction() != null && it.getAction().equals("CLUBEWIFI_NOTIFY")) {
            if (it.hasExtra("adId")) {
                // The adId extra is read as a string and parsed to an int. It is checked only for
                // the notify action tested above. Without an adId extra, the method returns false.
                JSONObject ad = cache.getAd(Integer.parseInt(it.getStringExtra("adId")));

                return ad == null;
            }
        }
        return false;
    }

    /**
     * Entry point of the splash connectivity check, called from onResume.
     */
    private void callVerify() {
        Intent it = getIntent();

        // When launched with a target network, joining it is given 6 seconds before connectivity
        // is checked again, unless the screen has been closed by then.
        if (it.hasExtra("networkSSID")) {
            wifi.connectNetwork(it.getStringExtra("networkSSID"));

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        verifyConnection();
                    }
                }
            },6000);
        } else {
            verifyConnection();
        }
    }

    @Override
    protected void onPause() {
        // Unregisters before the superclass pause, mirroring the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
        App.activityPaused();
    }

    /**
     * Returns true only when Play Services reports success. A recoverable problem shows the Play
     * Services fix dialog with request code 9000. An unrecoverable one also finishes the activity.
     * In both cases it returns false and push registration is not started.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Tests the list from checkConnectivity in priority order. CONNECTED loads at once.
     * WIFI_DISABLED asks the user to enable Wi-Fi, or offers to continue when mobile data is also
     * reported. Another Wi-Fi with a registered network found offers to switch. Another Wi-Fi
     * without one, or mobile data alone, offers to continue. Anything else only explains that
     * there is no connection. For example, a list holding both CONNECTED and WIFI_DISABLED takes
     * the first branch.
     */
    protected void verifyConnection() {
        if (!cache.isEmpty()) {
            try {
                // A malformed publishers string is only logged as a warning, and the connectivity
                // test still runs.
                cache.addSpacesToCache(new JSONArray(cache.get("publishers")));
            } catch (JSONException e) {
                Log.w(App.APP_TAG, e.getMessage());
            }
        }

        List<String> response = wifi.checkConnectivity();
        sDialog = new SimpleDialog(this);

        if (response.contains(Wifi.CONNECTED)) {
            initProcess();
        } else if (response.contains(Wifi.WIFI_DISABLED)) {
            sDialog.title(getString(R.string.no_wifi_title));

            if (response.contains(Wifi.CONNECTED_ANOTHER_MOBILE)) {
                sDialog.message(getString(R.string.no_wifi_message))
                        .positiveAction(getString(R.string.btn_continue))
                        .positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                initProcess();
                                sDialog.dismiss();
                            }
                        });
            } else {
                sDialog.message(getString(R.string.activate_wifi_message))
                        .positiveAction(getString(R.string.positive_action))
                        .positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sDialog.dismiss();
                            }
                        });
            }

            sDialog.show();
        } else {
            System.out.println("Response: " + response.toString());

            if (response.contains(Wifi.CONNECTED_ANOTHER_WIFI)) {
                if (response.contains(Wifi.NETWORK_FOUND)) {
                    sDialog.message(getString(R.string.network_detected_message))
                            .title(getString(R.string.network_detected_title))
                            .positiveAction(getString(R.string.btn_connect))
                            .positiveActionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The network to join is chosen by searchRegisteredWifi when
                                    // the button is pressed, not when the dialog was built.
                                    String networkName = wifi.searchRegisteredWifi();

                                    wifi.connectNetwork(networkName);
                                    sDialog.dismiss();

                                    // Gives the chosen network 6 seconds to connect before the
                                    // checks run again, which may show this dialog a second time;
                                    // a screen closed by then checks nothing.
                                    new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!isFinishing()) {
                                                    verifyConnection();
                                                }
                                            }
                                    },6000);
                                }
                            })
                            .negativeAction(getString(R.string.not_now_action))
                            .negativeActionTextColor(getResources().getColor(android.R.color.darker_gray))
                            .negativeActionClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Declining the switch still loads data over the current
                                    // Wi-Fi.
                                    initProcess();
                                    sDialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    sDialog.title(getString(R.string.no_network_deteced_title));
                    sDialog.message(getString(R.string.no_network_deteced_message));
                    sDialog.positiveAction(getString(R.string.btn_continue));
                    sDialog.positiveActionClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            initProcess();
                            sDialog.dismiss();
                        }
                    });
                    sDialog.show();
                }
            } else if (response.contains(Wifi.CONNECTED_ANOTHER_MOBILE)) {
                sDialog.message(getString(R.string.mobile_network_message))
                        .title(getString(R.string.mobile_network_title))
                        .positiveAction(getString(R.string.btn_continue))
                        .positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                initProcess();
                                sDialog.dismiss();
                            }
                        })
                        .show();
            } else {
                sDialog.message(getString(R.string.no_connection_try_again))
                        .title(getString(R.string.no_connection_short))
                        .positiveAction(getString(R.string.positive_action))
                        .positiveActionClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Nothing is retried from this dialog; it only closes.
                                sDialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Starts a download when the cache is empty or expired. Otherwise it only refreshes the spaces
     * cache from the stored publishers, logging a parse failure. SplashActivity replaces this with
     * its own request counting and immediate close.
     */
    protected void initProcess() {
        if (cache.isEmpty() || cache.isExpired()) {
            network.update();
        } else {
            try {
                cache.addSpacesToCache(new JSONArray(cache.get("publishers")));
            } catch (JSONException e) {
                Log.w(App.APP_TAG, e.getMessage());
            }
        }
    }

    private void waitConnection() {
        while (true) {
            if (wifi.isRegisteredNetwork()) {
                break;
            }
        }

        if (sDialog != null && sDialog.isShowing()) {
            sDialog.dismiss();
        }

        verifyConnection();
    }
}
