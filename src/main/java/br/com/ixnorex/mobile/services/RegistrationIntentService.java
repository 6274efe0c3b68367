/*
 * Fetches a GCM push token on the IntentService worker thread and records the outcome in default
 * shared preferences. On success it stores the token and sets "sentTokenToServer" to true. On an
 * IOException it only sets the flag to false, so any older "registration_id" stays in place. In
 * both cases it then broadcasts "registrationComplete" locally, so a listener must read the flag
 * to tell success from failure.
 */
package br.com.ixnorex.mobile.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.ixnorex.mobile.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Gets this install's push token for the app's GCM sender id and keeps it as "registration_id",
 * which the next login sends as "deviceToken".
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        // The name also labels the worker thread that IntentService uses to run onHandleIntent.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken is a blocking network call. Running it here keeps it off the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            preferences.edit()
                    .putString("registration_id", token)
                    .putBoolean("sentTokenToServer", true)
                    .apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            preferences.edit().putBoolean("sentTokenToServer", false).apply();
        }

        // The broadcast is sent after apply, which updates the in-memory preferences at once. A
        // receiver in the same process therefore reads the new values.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
