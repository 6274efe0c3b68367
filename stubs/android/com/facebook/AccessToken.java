/*
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt here): the user id
 * and token that the login answered. Making a token current tells every AccessTokenTracker.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public final class AccessToken {
    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        // Trackers are called here, synchronously. The Facebook SDK tells them through a local
        // broadcast.
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    static void reset() {
        current = null;
        trackers.clear();
    }
}
