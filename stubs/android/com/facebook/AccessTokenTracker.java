/*
 * Stand-in for the Facebook SDK's token tracker (a sign-in service, not rebuilt here): tracks from
 * its creation and hears of each change of the current token.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
