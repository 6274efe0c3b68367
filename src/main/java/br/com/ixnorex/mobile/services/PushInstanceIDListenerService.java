package br.com.ixnorex.mobile.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PushInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "PushInstance";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {

        // Start the registration service again.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Restarting registration lets the refreshed token be fetched and registered again, so
        // pushes keep arriving.
        startService(intent);
    }

}
