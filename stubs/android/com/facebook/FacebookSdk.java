/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here). It keeps the application
 * context; a new application (a new app process) starts with no current token and no trackers.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        Context app = context.getApplicationContext();
        if (app != applicationContext) {
            applicationContext = app;
            AccessToken.reset();
        }
    }

    static Context getApplicationContext() {
        return applicationContext;
    }
}
