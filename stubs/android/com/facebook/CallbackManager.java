/*
 * Stand-in for the Facebook SDK's callback manager (a sign-in service, not rebuilt here). It turns
 * the Facebook login's activity result into a call of the registered callback: RESULT_OK with
 * "user_id" and "access_token" is a success (the token becomes current), RESULT_OK with "error"
 * an error, anything else a cancel.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    if (requestCode != LoginManager.REQUEST_CODE) {
                        return false;
                    }
                    FacebookCallback<LoginResult> callback = LoginManager.getInstance().getCallback(this);
                    if (callback == null) {
                        return false;
                    }
                    if (resultCode != Activity.RESULT_OK || data == null) {
                        callback.onCancel();
                    } else if (data.hasExtra("error")) {
                        callback.onError(new FacebookException(data.getStringExtra("error")));
                    } else {
                        AccessToken token = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"));
                        AccessToken.setCurrentAccessToken(token);
                        callback.onSuccess(new LoginResult(token));
                    }
                    return true;
                }
            };
        }
    }
}
