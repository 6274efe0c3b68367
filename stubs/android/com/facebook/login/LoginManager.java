/*
 * Stand-in for the Facebook SDK's login manager (a sign-in service, not rebuilt here): keeps the
 * callback registered for each callback manager.
 */
package com.facebook.login;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.WeakHashMap;

public class LoginManager {
    /** Request code of the Facebook login activity. */
    public static final int REQUEST_CODE = 0xface;
    private static LoginManager instance;
    private final WeakHashMap<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public FacebookCallback<LoginResult> getCallback(CallbackManager callbackManager) {
        return callbacks.get(callbackManager);
    }
}
